/*
 * A base layout for a draggable badge. Subclasses provide badgeView and badgeCloseButton, and
 * these must be initialized before the protected setup methods run. setBadgeView loads the
 * campaign's icon into a circular, shadowed drawable and routes the badge's touches through
 * dispatchTouch. dispatchTouch tells taps from drags: drags are reported to dragListener, taps to
 * actionListener.onClick. setBadgeCloseButton shows the close button only when the campaign
 * enables it. Tapping that button logs the close and then calls actionListener.onClose.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import app.json.getString
import com.minevel.aiqua.sdk.ImageLoader
import com.minevel.aiqua.sdk.condition.ActionListener
import com.minevel.aiqua.sdk.condition.ConditionException
import com.minevel.aiqua.sdk.condition.logInAppClosed
import org.json.JSONObject
import kotlin.math.hypot

@SuppressLint("ViewConstructor")
internal abstract class TouchableOverlay(
    context: Context,
    protected val campaign: JSONObject,
    val direction: Direction,
    protected val actionListener: ActionListener,
    private val dragListener: DragListener
) : RelativeLayout(context) {
    /**
     * onDragStart fires on every touch-down, even one that turns out to be a tap. onDragEnd fires
     * only if a drag actually happened.
     */
    interface DragListener {
        fun onDragStart(rawX: Float, rawY: Float)
        fun onDrag(rawX: Float, rawY: Float, startX: Float, startY: Float)
        fun onDragEnd()
    }

    abstract val badgeView: AppCompatImageView
    protected abstract val badgeCloseButton: CloseButton

    /**
     * This is -1 when the campaign has no notificationId.
     */
    protected val notificationId: Long = campaign.optLong("notificationId", -1)
    protected val dimension: BadgeDimension = BadgeDimension(context)

    private var startX = 0f
    private var startY = 0f

    var isDragging: Boolean = false

    /**
     * Returning true on ACTION_DOWN is what makes Android send the later move and up events to
     * this listener. A tap's up and any other action return false.
     */
    private fun dispatchTouch(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startX = event.rawX
                startY = event.rawY
                dragListener.onDragStart(startX, startY)
            }

            MotionEvent.ACTION_MOVE -> {
                // The configuration is looked up again on every move event.
                val config = ViewConfiguration.get(context)
                val dx = event.rawX - startX
                val dy = event.rawY - startY
                // Movement counts as a drag only beyond the touch slop. With a slop of 8, dx 6 and
                // dy 6 give 8.49, which drags. Once set, isDragging stays true until up or cancel,
                // even if the finger returns inside the slop.
                if (hypot(dx, dy) > config.scaledTouchSlop) {
                    isDragging = true
                    dragListener.onDrag(event.rawX, event.rawY, startX, startY)
                }
            }

            MotionEvent.ACTION_UP -> {
                if (!isDragging) {
                    // A release without a drag counts as a click and is reported to
                    // actionListener.
                    actionListener.onClick()
                    return false
                } else {
                    isDragging = false
                    dragListener.onDragEnd()
                }
            }

            // A cancelled drag ends like a drop; a cancelled tap is no click.
            MotionEvent.ACTION_CANCEL -> if (isDragging) {
                isDragging = false
                dragListener.onDragEnd()
            }

            else -> return false
        }
        return true
    }

    protected fun setBadgeCloseButton(campaign: JSONObject) {
        // The flag defaults to false. When it is false, the button is left exactly as it was.
        val badgeCloseEnabled = campaign.optBoolean("badgeCloseButton", false)
        if (!badgeCloseEnabled) return
        with(badgeCloseButton) {
            setDrawable(true)
            setOnClickListener {
                // The close is logged first, then the listener is told.
                logInAppClosed(this@TouchableOverlay.context, notificationId)
                actionListener.onClose()
            }
            visibility = VISIBLE
        }
    }

    @Throws(ConditionException::class)
    protected fun setBadgeView(campaign: JSONObject) {
        // An icon that is missing, empty, or the literal text "null" is rejected before any load
        // is attempted.
        val badgeUrl = campaign.getString("icon", null)
        if (badgeUrl.isNullOrEmpty() || badgeUrl == "null") {
            throw ConditionException("Invalid image URL")
        }
        val badgeBitmap = ImageLoader.loadBitmap(context, badgeUrl, "qginapp")
            ?: throw ConditionException("Invalid bitmap")
        // The diameter is badgeSize cut to an Int, and the shadow is always on.
        val drawable = CircleBitmapDrawable(
            context,
            badgeBitmap,
            dimension.badgeSize.toInt(),
            true
        )
        badgeView.setImageDrawable(drawable)
        badgeView.setOnTouchListener { _, event -> dispatchTouch(event) }
    }
}
