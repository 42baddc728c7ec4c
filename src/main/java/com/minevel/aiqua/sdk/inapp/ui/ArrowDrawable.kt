/*
 * Draws a message bubble: a rounded rectangle with a triangular pointer on one side and a drop
 * shadow. The constructor sets up three paints and builds the triangle path once. The triangle
 * uses the constructor's width, height and direction, not the drawable's bounds. onBoundsChange
 * only resizes the rectangle, inset from the bounds. draw then paints in three layers: the
 * shadowed rectangle, the shadowed arrow, and finally an unshadowed fill over the rectangle.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.syleza.qg.R
import kotlin.Pair
import kotlin.math.min

class ArrowDrawable(
    context: Context,
    private val width: Int,
    private val height: Int,
    private val direction: Direction
) : Drawable() {
    private val arrowPaint = Paint()
    private val arrowPath = Path()
    private val shadowPaint = Paint()
    private val fillPaint = Paint()
    private val rect = RectF()

    /**
     * All three paints use this colour, so the arrow, the shadowed rectangle and the covering fill
     * look like one shape.
     */
    private val backgroundColor = ContextCompat.getColor(context, R.color.message_background)
    private val shadowColor = ContextCompat.getColor(context, R.color.inapp_shadow)
    private val dimension = BadgeDimension(context)

    init {
        initFillPaint()
        initShadowPaint()
        initArrowPaint()
        buildArrowPath()
    }

    /**
     * Example: height 100, badgeSize 60 and triangle size 20 give middleY = min(50, 30) = 30. The
     * points are then (0,30), (20,20) and (20,40). For a direction other than LEFT with width 200,
     * they become (200,30), (180,20) and (180,40).
     */
    private fun computePoints(): Array<Pair<Float, Float>> {
        // (x,y) of the triangle points: the tip, then the 2 base corners
        val middleY = min(height / 2f, dimension.badgeSize / 2f)
        val points = arrayOf(
            Pair(0f, middleY),
            Pair(dimension.messageTriangleSize, middleY - dimension.messageTriangleSize / 2f),
            Pair(dimension.messageTriangleSize, middleY + dimension.messageTriangleSize / 2f)
        )
        // always calculate as left edge, mirror horizontally for any other direction
        if (direction == Direction.LEFT) return points
        return Array(3) { points[it].copy(first = width - points[it].first) }
    }

    /**
     * This paint has no shadow layer. It is drawn last so it covers any arrow shadow that falls on
     * the rectangle.
     */
    private fun initFillPaint(): Paint {
        return fillPaint.apply {
            isAntiAlias = true
            isDither = true
            color = backgroundColor
        }
    }

    private fun initShadowPaint(): Paint {
        return shadowPaint.apply {
            isAntiAlias = true
            isDither = true
            color = backgroundColor
            setShadowLayer(
                dimension.shadowSize,
                dimension.shadowShiftX,
                dimension.shadowShiftY,
                shadowColor
            )
        }
    }

    private fun initArrowPaint(): Paint {
        return arrowPaint.apply {
            // With FILL_AND_STROKE, the 4px stroke makes the triangle reach 2px past its path on
            // every side.
            strokeWidth = 4f
            color = backgroundColor
            style = Paint.Style.FILL_AND_STROKE
            isAntiAlias = true
            setShadowLayer(
                dimension.shadowSize,
                dimension.shadowShiftX,
                dimension.shadowShiftY,
                shadowColor
            )
        }
    }

    /**
     * The path is built only here, from init. Later bounds changes do not move the arrow.
     */
    private fun buildArrowPath() {
        val (point1, point2, point3) = computePoints()
        arrowPath.run {
            fillType = Path.FillType.EVEN_ODD
            // The path starts at a base corner, goes to the tip, then to the other base corner,
            // and closes back to the start.
            moveTo(point3.first, point3.second)
            lineTo(point1.first, point1.second)
            lineTo(point2.first, point2.second)
            lineTo(point3.first, point3.second)
            close()
        }
    }

    /**
     * Order matters. If the fill were drawn before the arrow, the arrow's shadow would show on top
     * of the bubble.
     */
    override fun draw(canvas: Canvas) {
        canvas.drawRoundRect(
            rect,
            dimension.messageCornerRadius,
            dimension.messageCornerRadius,
            shadowPaint
        )
        canvas.drawPath(arrowPath, arrowPaint)
        canvas.drawRoundRect(
            rect,
            dimension.messageCornerRadius,
            dimension.messageCornerRadius,
            fillPaint
        )
    }

    /**
     * This same height and width set where the arrow sits and where it is mirrored in
     * computePoints.
     */
    override fun getIntrinsicHeight(): Int = height

    override fun getIntrinsicWidth(): Int = width

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    /**
     * RectF.inset moves the left and right edges in by messageInsetX and the top and bottom edges
     * by messageInsetY.
     */
    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        rect.set(bounds)
        rect.inset(dimension.messageInsetX, dimension.messageInsetY)
    }

    /**
     * The alpha goes only to shadowPaint. A redraw is requested only when the value actually
     * changes.
     */
    override fun setAlpha(alpha: Int) {
        if (shadowPaint.alpha != alpha) {
            shadowPaint.alpha = alpha
            invalidateSelf()
        }
    }

    override fun setColorFilter(filter: ColorFilter?) {
        shadowPaint.colorFilter = filter
    }

    override fun setDither(dither: Boolean) {
        shadowPaint.isDither = dither
        invalidateSelf()
    }

    override fun setFilterBitmap(filter: Boolean) {
        shadowPaint.isFilterBitmap = filter
        invalidateSelf()
    }
}
