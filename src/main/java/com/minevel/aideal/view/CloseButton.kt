/*
 * Draws a fixed 36x36 dp close image and plays a show or hide animation whenever its visibility
 * actually changes. CampaignLayout toggles it together with the modal, and each toggle triggers
 * the matching animation.
 */
package com.minevel.aideal.view

import android.content.Context
import android.view.animation.AnimationUtils
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import com.minevel.aideal.R
import com.minevel.aideal.ext.dpToPx

/**
 * This view shows the close button image and animates showing and hiding it.
 */
internal class CloseButton(context: Context) : AppCompatImageView(context) {
    init {
        setImageDrawable(ContextCompat.getDrawable(context, R.drawable.close_button))
        layoutParams =
            FrameLayout.LayoutParams(36.dpToPx(), 36.dpToPx())
    }

    /**
     * The early return keeps repeated GONE calls, such as those from hideWebView, from replaying
     * the hide animation.
     */
    override fun setVisibility(visibility: Int) {
        if (visibility == getVisibility()) {
            return
        }

        when (visibility) {
            VISIBLE -> startAnimation(
                AnimationUtils.loadAnimation(context, R.anim.modal_show)
            )
            INVISIBLE, GONE -> startAnimation(
                AnimationUtils.loadAnimation(context, R.anim.modal_hide)
            )
        }

        super.setVisibility(visibility)
    }
}
