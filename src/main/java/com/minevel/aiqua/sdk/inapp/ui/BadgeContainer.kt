/*
 * Shows one draggable in-app badge at a time, picking between a left-side and a right-side
 * MessageBadge built from the same campaign and holding the shown one in draggableView. The
 * starting side comes from the campaign's badge align value, and the delete button is added before
 * the badge so the badge draws above it. Two global layout listeners place the badge: one applies
 * the campaign's top margin until the container is visible, the other pulls it back inside the
 * vertical margins while it is not being dragged. switchSide moves the badge's position and
 * expanded state over to the other badge.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.view.View
import android.view.ViewTreeObserver
import com.minevel.aiqua.sdk.Logger
import com.minevel.aiqua.sdk.condition.ActionListener
import org.json.JSONObject

internal class BadgeContainer constructor(
    context: Context,
    prototype: JSONObject,
    actionListener: ActionListener
) : BaseBadgeContainer(context, prototype, actionListener), ActionListener {
    override lateinit var draggableView: TouchableOverlay

    /**
     * A type of 1 marks a badge with an expandable message; any other value, including the -1 used
     * when the key is missing, makes a click go to the outer listener.
     */
    private val badgeType = prototype.optInt("type", -1)

    /**
     * Both badges report clicks and drags back to this container, and both are built with
     * preferExpanded false; their expanded state is set later by toggleExpand or setExpandStatus.
     */
    private val leftBadge = MessageBadge(context, prototype, false, Direction.LEFT, this, this)
    private val rightBadge = MessageBadge(context, prototype, false, Direction.RIGHT, this, this)

    val topMargin: Int
        get() = draggableView.y.toInt()

    init {
        draggableView = if (resolveDirection(prototype) == Direction.RIGHT) rightBadge else leftBadge

        clipChildren = false
        addView(deleteButton)
        addView(draggableView)

        // For a type 1 campaign marked expanded, toggleExpand animates the message in and logs an
        // open toggle when the message starts hidden.
        if (badgeType == 1 && prototype.optBoolean("expanded", false)) {
            (draggableView as MessageBadge).toggleExpand()
        }

        setupMarginListener()
        setupLayoutListener()
    }

    private fun resolveDirection(campaign: JSONObject): Direction {
        // Any value other than the two handled here, or a missing badge object, falls back to the
        // left side.
        val align = campaign.optJSONObject("badge")?.optString("align", null)
        return when (align) {
            "topRight" -> Direction.RIGHT
            "topLeft" -> Direction.LEFT
            else -> Direction.LEFT
        }
    }

    private fun setupLayoutListener() {
        val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            // Skipped while hidden or mid-drag, so it never moves the badge against the user's
            // finger.
            if (visibility != VISIBLE || draggableView.isDragging) return@OnGlobalLayoutListener
            val top = dimension.badgeMargin
            // Example: viewHeight 2000, badge height 150 and margin 24 give an allowed y range of
            // 24 to 1826.
            val bottom = viewHeight - draggableView.height - dimension.badgeMargin
            val y = draggableView.y
            if (y < top || y > bottom) {
                // Bring the badge back within the vertical bounds
                draggableView.y = draggableView.y.coerceIn(top, bottom)
            }
        }
        // Registered only while in a window, so a closed campaign's container is let go.
        addOnAttachStateChangeListener(object : OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
            override fun onViewDetachedFromWindow(v: View) = viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        })
    }

    private fun setupMarginListener() {
        viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The margin is in dp; after conversion it is capped at viewHeight minus the
                    // badge height, so the badge never starts below the container.
                    val topMarginInCampaign = campaign.optInt("margin", 0)
                    val maxY = viewHeight - draggableView.height
                    draggableView.y = Logger.dpToPx(topMarginInCampaign).coerceAtMost(maxY).toFloat()

                    // The listener removes itself only once the container is visible, so while
                    // hidden it reapplies the margin on every layout pass.
                    if (visibility == VISIBLE && viewTreeObserver.isAlive) {
                        viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                }
            }
        )
    }

    override fun onClick() {
        if (badgeType == 1) {
            (draggableView as MessageBadge).toggleExpand()
        } else {
            actionListener.onClick()
        }
    }

    override fun onClose() {
        actionListener.onClose()
    }

    override fun switchSide() {
        val y = draggableView.y
        // The x of the badge image in container coordinates; this is the point the new badge is
        // placed from.
        val left = draggableView.x + draggableView.badgeView.x
        val isMessageVisible = (draggableView as MessageBadge).messageText?.visibility == VISIBLE
        removeView(draggableView)
        when (direction) {
            Direction.LEFT -> {
                rightBadge.setExpandStatus(isMessageVisible)
                draggableView = rightBadge
                // Setting x stores x minus the view's layout left as translationX, and onDragEnd
                // then animates translationX to 0. Example: left 700, viewWidth 1080, badgeSize
                // 150, margin 24 give x -206.
                draggableView.x = left - viewWidth + dimension.badgeSize + dimension.badgeMargin
            }
            Direction.RIGHT -> {
                leftBadge.setExpandStatus(isMessageVisible)
                draggableView = leftBadge
                draggableView.x = left - dimension.badgeMargin
            }
        }
        // The old y is kept so the side swap never moves the badge vertically.
        draggableView.y = y
        addView(draggableView)
    }
}
