/*
 * Builds the drop target for dragged badges as an image view sized from BadgeDimension, with
 * RelativeLayout params that center it at the parent's bottom above a margin. It starts GONE;
 * BaseBadgeContainer shows it while a drag is in progress and hides it when the drag ends.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.syleza.qg.R

internal class DeleteButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {
    init {
        val dimension = BadgeDimension(context)
        val layoutParams = RelativeLayout.LayoutParams(dimension.deleteButtonSize.toInt(), dimension.deleteButtonSize.toInt())
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        layoutParams.bottomMargin = dimension.deleteButtonBottomMargin.toInt()

        setImageDrawable(ContextCompat.getDrawable(context, R.drawable.inapp_delete_button))
        this.layoutParams = layoutParams
        visibility = GONE
    }
}
