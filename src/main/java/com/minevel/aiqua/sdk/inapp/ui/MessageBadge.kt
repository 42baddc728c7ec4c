/*
 * Builds one side's version of a badge by inflating the left or right layout and wiring the badge
 * image and its close button. For type 1 campaigns it also wires a tappable message text and,
 * optionally, a close button for the message. The message is shown or hidden with a short slide,
 * scale and fade animation that logs each toggle, or set directly without animation when the
 * container swaps sides. While the badge is attached, every layout pass rebuilds the message's
 * arrow background for its current size and recenters the message against the badge.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.minevel.aiqua.sdk.Logger
import com.minevel.aiqua.sdk.condition.ActionListener
import com.minevel.aiqua.sdk.condition.logInAppClicked
import com.minevel.aiqua.sdk.condition.logInAppToggled
import com.syleza.qg.R
import org.json.JSONObject

internal class MessageBadge(
    context: Context,
    campaign: JSONObject,
    preferExpanded: Boolean?,
    direction: Direction,
    actionListener: ActionListener,
    dragListener: DragListener
) : TouchableOverlay(context, campaign, direction, actionListener, dragListener) {
    private val badgeType = campaign.optInt("type", -1)

    override val badgeView: AppCompatImageView
    override val badgeCloseButton: CloseButton
    /**
     * Non-null only for type 1 badges; the container reads its visibility to carry the expanded
     * state across a side swap.
     */
    val messageText: TextView?
    private val messageCloseButton: CloseButton?

    private val slideOffset: Float

    init {
        clipChildren = false
        when (direction) {
            Direction.LEFT ->
                inflate(context, R.layout.inapp_badge_left, this)
            Direction.RIGHT ->
                inflate(context, R.layout.inapp_badge_right, this)
        }
        badgeView = findViewById(R.id.badgeView)!!
        setBadgeView(campaign)
        badgeCloseButton = findViewById(R.id.badgeCloseButton)!!
        setBadgeCloseButton(campaign)

        if (badgeType == 1) {
            contentDescription = "inapp_floating"

            messageText = findViewById<TextView>(R.id.messageText)!!
            setMessageText(campaign)

            // The message close button is looked up only when the campaign asks for it; otherwise
            // it stays null and every show, hide and state change skips it.
            if (campaign.optBoolean("creativeCloseButton", false)) {
                messageCloseButton = findViewById(R.id.messageCloseButton)
                setupMessageCloseButton()
            } else {
                messageCloseButton = null
            }

            // Only an explicit true expands the message here; null or false leave the visibility
            // the layout gives it.
            if (preferExpanded == true) {
                messageText.visibility = View.VISIBLE
                messageCloseButton?.visibility = View.VISIBLE
            }

            // The collapsed message sits shifted left on a LEFT badge and right on a RIGHT one;
            // hiding animates toward this offset and showing starts from it.
            slideOffset = when (direction) {
                Direction.LEFT -> -dimension.messageAnimationShift
                Direction.RIGHT -> dimension.messageAnimationShift
            }

            // This runs on every layout pass while the badge is in a window, so the arrow
            // background always matches the text's current size; switchSide adds the badge again.
            val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
                updateMessageBackground()
            }
            addOnAttachStateChangeListener(object : OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) = viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
                override fun onViewDetachedFromWindow(v: View) = viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
            })
        } else {
            contentDescription = "inapp_icon"

            messageText = null
            messageCloseButton = null
            // Icon badges never animate a message, so their offset is 0.
            slideOffset = 0f
        }
    }

    private fun setMessageText(campaign: JSONObject) {
        messageText?.apply {
            text = campaign.optString("text", "")
            contentDescription = "inapp_floating_text_message"

            setTextColor(ContextCompat.getColor(context, R.color.message_text_color))

            setOnClickListener {
                openDeepLink()
                // With killOnDeepLinkClick set, the campaign also closes after the deep link is
                // opened.
                if (campaign.optBoolean("killOnDeepLinkClick", false)) {
                    actionListener.onClose()
                }
            }
        }
    }

    private fun updateMessageBackground() {
        if(badgeType != 1) return
        messageText?.apply {
            background = ArrowDrawable(context, width, height, direction)
        }
        updateMessageLayout()
    }

    // Vertically centers the message against the badge size
    private fun updateMessageLayout() {
        messageText?.let {
            // Example: badgeSize 150 and a text height of 90 give a gap of 60 and a top margin of
            // 30; text taller than the badge gets a margin of 0.
            val gap = (dimension.badgeSize.toInt() - it.height).coerceAtLeast(0)
            val margin = gap / 2

            val params = it.layoutParams as LayoutParams
            // Taken before setMargins, because setMargins changes this same params object.
            val margins = listOf(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin)
            when (direction) {
                Direction.LEFT ->
                    params.setMargins(
                        dimension.messageStartMargin.toInt(),
                        margin,
                        dimension.messageEndMargin.toInt(),
                        0
                    )
                // The right-side layout swaps the start and end margins to mirror the left side.
                Direction.RIGHT ->
                    params.setMargins(
                        dimension.messageEndMargin.toInt(),
                        margin,
                        dimension.messageStartMargin.toInt(), 0
                    )
            }
            // Assigning the params back requests a new layout, so it is done only when the margins
            // changed; otherwise every layout pass would start another.
            if (margins != listOf(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin)) {
                it.layoutParams = params
            }
        }
    }

    private fun setupMessageCloseButton() {
        messageCloseButton?.apply {
            setDrawable(true)
            setOnClickListener {
                // The message close button collapses the message through the same path as a badge
                // tap, including the logging and killOnCollapse.
                toggleExpand()
            }
        }
    }

    /**
     * Records the click, then hands the deep link and an optional payload bundle to Logger. The
     * payload is null when qgPayload is missing, JSON null or not an object. The in-app click is
     * logged only for a non-empty deep link, but the link is passed on either way.
     */
    fun openDeepLink() {
        val deepLink = campaign.optString("deepLink", "")
        val qgTag = campaign.optString("qgTag", "")
        val qgPayload = if (campaign.isNull("qgPayload")) null
        else campaign.optJSONObject("qgPayload")?.let { Logger.jsonToBundle(it) }
        Logger.onNotificationClicked(context, notificationId)

        if (deepLink.isNotEmpty()) {
            logInAppClicked(context, notificationId, qgTag)
        }
        Logger.openDeepLink(context, deepLink, qgPayload)
    }

    fun toggleExpand() {
        // Does nothing for icon badges, which have no message.
        val message = messageText ?: return

        if (message.visibility == View.VISIBLE) {
            animateHide(message, 0f)
            // The close button fades only to 0.7 alpha before it is set GONE; when shown, it
            // animates up from 0.7.
            messageCloseButton?.let { animateHide(it, 0.7f) }
            logInAppToggled(context, notificationId, "close")
            // With killOnCollapse set, the campaign closes right after the hide animation starts.
            if (campaign.optBoolean("killOnCollapse", false)) {
                actionListener.onClose()
            }
        } else {
            animateShow(message, 0f)
            messageCloseButton?.let { animateShow(it, 0.7f) }
            logInAppToggled(context, notificationId, "open")
        }
    }

    private fun animateHide(view: View, alpha: Float) {
        // Hiding always starts from full opacity, and the view stays VISIBLE until the end action
        // sets it GONE.
        view.alpha = 1f

        val animator = view.animate()
        animator.apply {
            alpha(alpha)
            translationX(slideOffset)
            scaleX(0.7f)
            scaleY(0.9f)
            duration = 150L
            withEndAction {
                view.visibility = GONE
            }
            interpolator = AccelerateInterpolator()
            start()
        }
    }

    private fun animateShow(view: View, alpha: Float) {
        // Showing starts from the collapsed pose (offset, scaled to 0.7 by 0.9, at the given
        // alpha) and animates to the resting pose.
        view.translationX = slideOffset
        view.alpha = alpha
        view.visibility = VISIBLE

        view.scaleX = 0.7f
        view.scaleY = 0.9f

        view.animate().apply {
            alpha(1f)
            translationX(0f)
            scaleX(1f)
            scaleY(1f)
            duration = 150L
            interpolator = DecelerateInterpolator()
            start()
        }
    }

    /**
     * Sets the final state at once, with no animation and no logging, and only when it differs
     * from the current state. Resetting translation, alpha and scale clears any pose left behind
     * by an earlier hide animation.
     */
    fun setExpandStatus(expanded: Boolean) {
        val message = messageText ?: return
        val closeButton = messageCloseButton

        when {
            expanded && message.visibility != View.VISIBLE -> {
                message.apply {
                    translationX = 0f
                    alpha = 1f
                    scaleX = 1f
                    scaleY = 1f
                    visibility = View.VISIBLE
                }

                closeButton?.apply {
                    translationX = 0f
                    alpha = 1f
                    scaleX = 1f
                    scaleY = 1f
                    visibility = View.VISIBLE
                }
            }
            !expanded && message.visibility == View.VISIBLE -> {
                message.visibility = View.GONE
                closeButton?.visibility = View.GONE
            }
        }
    }
}
