/*
 * Builds a floating badge view: a 60dp rounded, coloured square with an icon loaded from a URL and
 * a countdown line along its bottom edge. The badge position lives in companion-object fields, so
 * every BadgeIcon instance reads and writes one shared saved position, and the first instance
 * seeds it from the default corner. updateCountdown turns a millisecond count into text chosen by
 * messageLang. Setting badgePositionOverride recomputes the corner and moves the badge, and
 * visibility changes play show or hide animations.
 */
package com.minevel.aideal.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.minevel.aideal.BadgePositionOverride
import com.minevel.aideal.ConfigLang
import com.minevel.aideal.R
import com.minevel.aideal.ext.dpToPx
import com.minevel.aideal.ext.loadImageByUrl

@SuppressLint("ViewConstructor")
internal class BadgeIcon(
    context: Context,
    private val baseColor: String?,
    notice: String?,
    private val iconUrl: String,
    private val messageLang: ConfigLang
) : RelativeLayout(context) {
    companion object {
        // rect
        private const val CORNER_RADIUS = 20
        private const val MARGIN = 10
        private const val BOTTOM_MARGIN = 20

        // background
        private const val BACKGROUND_COLOR = "#00000000"

        // icon
        private const val ICON_SIZE = 40

        // text
        private const val DEFAULT_PRESENT_TEXT = "NOTICE"
        private const val DEFAULT_TEXT = "60:00"
        private const val TEXT_COLOR = "#FFFFFFFF"
        private const val TEXT_SIZE = 12f
        private const val TEXT_HEIGHT = 14
        private const val TEXT_BOTTOM_MARGIN = 5

        /**
         * Kept in the companion object, so the saved position outlives any single badge and is
         * shared by all of them; a value of 0,0 is read in init as "not yet saved".
         */
        private var positionX: Float = 0f

        private var positionY: Float = 0f
    }

    /**
     * A repeated value is ignored; a new one recomputes the position for that override, then moves
     * the badge and saves the position through setPosition.
     */
    var badgePositionOverride: BadgePositionOverride = BadgePositionOverride.DEFAULT
        set(value) {
            if (value == field) return
            field = value
            setPosition(getDefaultBadgeIconPosition())
        }

    val presentText = notice ?: DEFAULT_PRESENT_TEXT

    val text = TextView(context)
    private val background = View(context)
    private val icon = ImageView(context)

    /**
     * Inset in pixels from the screen edges for the corner placements.
     */
    private val margin = MARGIN.dpToPx().toFloat()

    init {
        // Seeds the position only when nothing is saved yet, so a position saved by an earlier
        // badge is kept. At this point the override is still DEFAULT and width is 0, so the seed
        // is the bottom-left corner.
        if (positionX == 0f && positionY == 0f) {
            val (defaultX, defaultY) = getDefaultBadgeIconPosition()
            positionX = defaultX
            positionY = defaultY
        }
        // Children added later draw above earlier ones in a RelativeLayout, so the coloured
        // background goes first and the icon and text appear on top of it.
        addBackground()
        addIcon()
        addText()
    }

    fun setPosition(position: Pair<Float, Float>) {
        x = position.first
        y = position.second
        positionX = x // Update the saved position
        positionY = y // Update the saved position
    }

    fun getBadgeIconPosition() = Pair(positionX, positionY)

     /**
      * Changes only the saved fields, not the view's x and y.
      */
     fun resetBadgeIconPosition() {
        val (defaultX, defaultY) = getDefaultBadgeIconPosition()
        positionX = defaultX
        positionY = defaultY}

    /**
     * Example: 3,725,000 ms gives sec 3725, secondRemainder 5, minRemainder 2, hours 1 and
     * totalMin 62, so the universal format gets "01", "02", "05" and the Japanese and English
     * formats get "62".
     */
    fun updateCountdown(countDown: Long) {
        val sec = countDown / 1000
        val secondRemainder = sec % 60
        val minRemainder = sec / 60 % 60
        val hours = sec / 60 / 60 % 60
        val hrStr = hours.toString().padStart(2, '0')
        val minRemainderStr = minRemainder.toString().padStart(2, '0')
        val secondRemainderStr = secondRemainder.toString().padStart(2, '0')
        val totalMin = minRemainder + 60 * hours
        val totalMinStr = totalMin.toString().padStart(2, '0')

        val finalText = when (messageLang) {
            ConfigLang.UNIVERSAL -> getUniversalCountdown(hours, hrStr, minRemainderStr, secondRemainderStr)
            ConfigLang.JAPANESE -> getJapaneseCountdown(totalMin, totalMinStr, secondRemainderStr)
            ConfigLang.ENGLISH -> getEnglishCountdown(totalMin, totalMinStr, secondRemainderStr)
        }

        text.text = finalText
    }

    /**
     * Includes hours only while at least one full hour remains; otherwise it shows minutes and
     * seconds.
     */
    private fun getUniversalCountdown(hr: Long, hrStr: String, minRemainderStr: String, secondRemainderStr: String): String {
        return if (hr > 0) {
            context.getString(R.string.countdown_timer_universal_over_one_hour, hrStr, minRemainderStr, secondRemainderStr)
        } else {
            context.getString(R.string.countdown_timer_universal_less_one_hour, minRemainderStr, secondRemainderStr)
        }
    }

    /**
     * Shows whole minutes while at least one minute remains, then switches to seconds. For
     * example, 59,000 ms gives totalMin 0, so "59" is shown.
     */
    private fun getJapaneseCountdown(totalMin: Long, totalMinStr: String, secStr: String): String {
        return if (totalMin > 0) {
            context.getString(R.string.countdown_timer_jp_over_one_min, totalMinStr)
        } else {
            context.getString(R.string.countdown_timer_jp_less_one_min, secStr)
        }
    }

    private fun getEnglishCountdown(totalMin: Long, totalMinStr: String, secStr: String): String {
        return if (totalMin > 0) {
            context.getString(R.string.countdown_timer_eng_over_one_min, totalMinStr)
        } else {
            context.getString(R.string.countdown_timer_eng_less_one_min, secStr)
        }
    }

    /**
     * Uses the full display metrics. Bottom placements put the top edge 180dp above the screen
     * bottom, and right placements subtract the badge width and margin from the screen width.
     */
    private fun getDefaultBadgeIconPosition(): Pair<Float, Float> {
        val displayMetrics = Resources.getSystem().displayMetrics
        val iconHeight = 180.dpToPx()
        val positionOverride = badgePositionOverride
        // Before its first layout the badge has no width yet, so the 60dp it is given is used.
        val badgeWidth = if (width > 0) width else 60.dpToPx()

        // DEFAULT shares the bottom-left placement, and TopRight uses the margin as its y inset.
        return when (positionOverride) {
            is BadgePositionOverride.DEFAULT, is BadgePositionOverride.BottomLeft -> Pair(margin, (displayMetrics.heightPixels - iconHeight).toFloat())
            is BadgePositionOverride.BottomRight -> Pair((displayMetrics.widthPixels - badgeWidth).toFloat() - margin, (displayMetrics.heightPixels - iconHeight).toFloat())
            is BadgePositionOverride.TopRight -> Pair((displayMetrics.widthPixels - badgeWidth).toFloat() - margin, margin)
            is BadgePositionOverride.Custom -> {
                val x = positionOverride.x
                val y = positionOverride.y
                // Negative custom coordinates keep the current position
                val validX = if (x < 0) this.x else x
                val validY = if (y < 0) this.y else y
                Pair(validX, validY)
            }
        }
    }

    /**
     * The root stays transparent; the visible rounded shape comes from the child view. A baseColor
     * that Color.parseColor rejects is logged and replaced with red.
     */
    private fun addBackground() {
        setBackgroundColor(Color.parseColor(BACKGROUND_COLOR))
        background.apply {
            val backgroundShape =
                try {
                    Color.parseColor(baseColor)
                } catch (e: Exception) {
                    Log.e("CampaignLayout", "updateBadge -> baseColor", e)
                    Color.RED
                }
            val gradientDrawable =
                GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    // GradientDrawable takes an x and y radius for each of the four corners, hence
                    // eight values; these are raw pixels, not converted from dp.
                    cornerRadii = floatArrayOf(
                        CORNER_RADIUS.toFloat(), CORNER_RADIUS.toFloat(),
                        CORNER_RADIUS.toFloat(), CORNER_RADIUS.toFloat(),
                        CORNER_RADIUS.toFloat(), CORNER_RADIUS.toFloat(),
                        CORNER_RADIUS.toFloat(), CORNER_RADIUS.toFloat()
                    )
                    setColor(backgroundShape)
                }
            this.background = gradientDrawable
        }

        // A 60dp square pinned to the bottom. The same 60dp serves as the text width and as the
        // fallback badge width before the first layout.
        val layoutSize = 60.dpToPx()
        val layoutParams =
            LayoutParams(layoutSize, layoutSize).apply {
                addRule(ALIGN_PARENT_BOTTOM)
            }
        this.addView(background, layoutParams)
    }

    private fun addIcon() {
        val iconSize = ICON_SIZE.dpToPx()
        icon.apply {
            // FIT_END pushes the image to the bottom of its full-height slot. With the 20dp bottom
            // margin, the icon sits just above the countdown text.
            scaleType = ImageView.ScaleType.FIT_END
        }
        val layoutParams =
            LayoutParams(iconSize, LayoutParams.MATCH_PARENT).apply {
                addRule(CENTER_HORIZONTAL)
                addRule(ALIGN_PARENT_BOTTOM)
                bottomMargin = BOTTOM_MARGIN.dpToPx()
            }
        this.addView(icon, layoutParams)
        icon.loadImageByUrl(iconUrl)
    }

    private fun addText() {
        text.apply {
            text = DEFAULT_TEXT
            setTextColor(Color.parseColor(TEXT_COLOR))
            textSize = TEXT_SIZE
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
        }

        // The text is as wide as the 60dp background, so Gravity.CENTER centres the countdown
        // across the badge, 5dp above its bottom edge.
        val layoutWidth = 60.dpToPx()
        val layoutParams =
            LayoutParams(
                layoutWidth,
                TEXT_HEIGHT.dpToPx()
            ).apply {
                addRule(ALIGN_PARENT_BOTTOM)
                bottomMargin = TEXT_BOTTOM_MARGIN.dpToPx()
            }
        this.addView(text, layoutParams)
    }

    /**
     * The early return keeps a repeated call from replaying the animation. Values other than
     * VISIBLE, INVISIBLE and GONE pass through without one.
     */
    override fun setVisibility(visibility: Int) {
        if (visibility == this.visibility) return
        when (visibility) {
            VISIBLE -> startAnimation(AnimationUtils.loadAnimation(context, R.anim.badge_show))
            INVISIBLE, GONE -> startAnimation(AnimationUtils.loadAnimation(context, R.anim.badge_hide))
        }
        super.setVisibility(visibility)
    }
}
