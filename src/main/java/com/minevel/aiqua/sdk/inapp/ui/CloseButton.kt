/*
 * An image view for closing a badge or its message. Callers pick its light or dark drawable with
 * setDrawable, and can call it again to switch.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.syleza.qg.R

/** The close button of a badge or of its message. */
internal class CloseButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {
    /** Shows the light image, or the dark one for light backgrounds. */
    fun setDrawable(light: Boolean) {
        setImageResource(if (light) R.drawable.inapp_close_button_light else R.drawable.inapp_close_button_dark)
    }
}
