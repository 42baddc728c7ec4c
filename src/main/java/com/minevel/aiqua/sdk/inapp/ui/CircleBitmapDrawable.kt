/*
 * Draws a bitmap clipped to an oval that fills the drawable's bounds, with an optional drop
 * shadow. In the constructor, the source is cropped to a centred square, scaled to
 * diameter×diameter, and set as the shader of bitmapPaint. When showShadow is true, draw first
 * paints a transparent oval whose only visible output is its shadow. It then paints the bitmap
 * oval over it.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.syleza.qg.R
import kotlin.math.min

class CircleBitmapDrawable(
    context: Context,
    bitmap: Bitmap,
    private val diameter: Int,
    private val showShadow: Boolean
) : Drawable() {
    private val bitmapPaint = Paint()
    private val shadowPaint = Paint()
    private val rect = RectF()

    private val dimension = BadgeDimension(context)
    private val shadowColor = ContextCompat.getColor(context, R.color.inapp_shadow)

    init {
        val bmp = cropAndScale(bitmap)
        // This shader has no matrix, so the bitmap's pixel (0,0) sits at the canvas origin. CLAMP
        // extends the edge pixels beyond the diameter square.
        initBitmapPaint(BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP))
        if (showShadow) {
            initShadowPaint()
        }
    }

    /**
     * Example: a 300×200 source gives squareSize 200 and a crop starting at x 50, y 0. That
     * 200×200 square is then scaled with filtering to diameter×diameter.
     */
    private fun cropAndScale(bitmap: Bitmap): Bitmap {
        val squareSize = min(bitmap.width, bitmap.height)
        val squared = Bitmap.createBitmap(
            bitmap,
            (bitmap.width - squareSize) / 2,
            (bitmap.height - squareSize) / 2,
            squareSize,
            squareSize
        )
        return Bitmap.createScaledBitmap(squared, diameter, diameter, true)
    }

    private fun initShadowPaint(): Paint {
        return shadowPaint.apply {
            // A transparent fill means only the shadow layer shows around the oval.
            color = Color.TRANSPARENT
            setShadowLayer(
                dimension.shadowSize,
                dimension.shadowShiftX,
                dimension.shadowShiftY,
                shadowColor
            )
        }
    }

    private fun initBitmapPaint(shader: BitmapShader): Paint {
        return bitmapPaint.apply {
            isAntiAlias = true
            isDither = true
            this.shader = shader
        }
    }

    /**
     * shadowPaint is set up only when showShadow is true, so the check here keeps an unconfigured
     * paint from being drawn.
     */
    override fun draw(canvas: Canvas) {
        if (showShadow) {
            canvas.drawOval(rect, shadowPaint)
        }
        canvas.drawOval(rect, bitmapPaint)
    }

    override fun getIntrinsicHeight(): Int = diameter

    override fun getIntrinsicWidth(): Int = diameter

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        rect.set(bounds)
    }

    /**
     * Alpha, colour filter, dither and bitmap filtering all apply to bitmapPaint only.
     */
    override fun setAlpha(alpha: Int) {
        if (bitmapPaint.alpha != alpha) {
            bitmapPaint.alpha = alpha
            invalidateSelf()
        }
    }

    override fun setColorFilter(filter: ColorFilter?) {
        bitmapPaint.colorFilter = filter
    }

    override fun setDither(dither: Boolean) {
        bitmapPaint.isDither = dither
        invalidateSelf()
    }

    override fun setFilterBitmap(filter: Boolean) {
        bitmapPaint.isFilterBitmap = filter
        invalidateSelf()
    }
}
