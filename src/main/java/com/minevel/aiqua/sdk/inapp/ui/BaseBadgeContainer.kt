/*
 * Holds the drag handling shared by badge containers. It moves draggableView with the finger
 * inside the container's last measured size. On release it either closes the campaign, when the
 * badge image lands near the delete button, or snaps the badge to the nearer half of the screen.
 * Subclasses supply draggableView and switchSide, and the delete button is shown only while a drag
 * is in progress.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.RelativeLayout
import com.minevel.aiqua.sdk.Logger
import com.minevel.aiqua.sdk.condition.ActionListener
import com.minevel.aiqua.sdk.condition.logInAppClosed
import com.minevel.aiqua.sdk.inapp.ui.TouchableOverlay.DragListener
import org.json.JSONObject
import kotlin.math.pow
import kotlin.math.sqrt

internal abstract class BaseBadgeContainer(
    context: Context,
    protected val campaign: JSONObject,
    protected val actionListener: ActionListener
) : RelativeLayout(context), DragListener {
    abstract var draggableView: TouchableOverlay

    protected val dimension = BadgeDimension(context)

    private val notificationId = campaign.optLong("notificationId", -1L)

    val direction: Direction
        get() = draggableView.direction

    private var dragOffsetX: Float = 0f
    private var dragOffsetY: Float = 0f

    override fun onDragStart(rawX: Float, rawY: Float) {
        // The offset keeps the grab point under the finger: with x 40 and rawX 100 the offset is
        // -60, so a finger at 300 puts x at 240.
        dragOffsetX = draggableView.x - rawX
        dragOffsetY = draggableView.y - rawY
    }

    override fun onDrag(rawX: Float, rawY: Float, startX: Float, startY: Float) {
        // The limits apply to the badge image, not the whole overlay, so the image's edges can
        // reach the container's edges.
        val limitLeft = -draggableView.badgeView.x
        val limitRight = viewWidth - dimension.badgeSize - draggableView.badgeView.x
        val limitBottom = viewHeight - dimension.badgeSize

        draggableView.x = (rawX + dragOffsetX).coerceIn(limitLeft, limitRight)
        draggableView.y = (rawY + dragOffsetY).coerceIn(0f, limitBottom)

        deleteButton.visibility = VISIBLE
    }

    override fun onDragEnd() {
        val badgeBitmapX = draggableView.x + draggableView.badgeView.x
        val badgeBitmapY = draggableView.y + draggableView.badgeView.y
        // The distance between the top-left corners of the badge image and the delete button, in
        // pixels.
        val distance = sqrt(
            (badgeBitmapX - deleteButton.x).toDouble().pow(2.0) + (badgeBitmapY - deleteButton.y).toDouble().pow(2.0)
        )
        Logger.pxToDp(context, distance.toInt()).apply {
            // A drop within 50 dp logs the close and closes the campaign; any farther drop snaps
            // the badge to a side instead.
            if (this < 50) {
                logInAppClosed(context, notificationId)
                actionListener.onClose()
            } else {
                val badgeCenterX = draggableView.x + draggableView.badgeView.x + dimension.badgeSize / 2
                // Example: viewWidth 1080 and a badge center at 600 give 0.56, so RIGHT; a center
                // at exactly half stays LEFT.
                val newDirection = if (badgeCenterX / viewWidth <= 0.5) Direction.LEFT else Direction.RIGHT

                if (direction != newDirection) {
                    switchSide()
                }

                draggableView.animate().apply {
                    translationX(0f)
                    duration = 200L
                    interpolator = AccelerateDecelerateInterpolator()
                    start()
                }
            }
        }

        deleteButton.visibility = GONE
    }

    protected abstract fun switchSide()

    protected var viewHeight = 0
    protected var viewWidth = 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Sizes come from the measure specs, and every drag and placement calculation reads them.
        viewHeight = MeasureSpec.getSize(heightMeasureSpec)
        viewWidth = MeasureSpec.getSize(widthMeasureSpec)
    }

    protected val deleteButton = DeleteButton(context)
}
