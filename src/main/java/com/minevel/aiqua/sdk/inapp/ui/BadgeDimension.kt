/*
 * Reads every size the badge UI uses from dimension resources, as float pixels scaled for the
 * display, so the layout, drag and animation code share one set of values. Each new instance reads
 * them again from the context's resources.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import com.syleza.qg.R

internal class BadgeDimension(context: Context) {
    /**
     * Used for drag limits, side detection, side swap offsets and centering the message text.
     */
    val badgeSize = context.resources.getDimension(R.dimen.badge_size)
    val badgeMargin = context.resources.getDimension(R.dimen.badge_margin)
    val closeButtonSize = context.resources.getDimension(R.dimen.close_button_size)

    val messageCornerRadius = context.resources.getDimension(R.dimen.message_corner_radius)
    val messageStartMargin = context.resources.getDimension(R.dimen.message_start_margin)
    val messageEndMargin = context.resources.getDimension(R.dimen.message_end_margin)
    val messageAnimationShift = context.resources.getDimension(R.dimen.message_animation_shift)
    val messageTriangleSize = context.resources.getDimension(R.dimen.message_box_triangle_size)
    /**
     * Inset values for the message box, read from resources whose names stand as they are.
     */
    val messageInsetX = context.resources.getDimension(R.dimen.message_box_insect_X)
    val messageInsetY = context.resources.getDimension(R.dimen.message_box_insect_Y)

    val deleteButtonSize = context.resources.getDimension(R.dimen.delete_button_size)
    /**
     * Applied as the delete button's bottom margin in DeleteButton.
     */
    val deleteButtonBottomMargin = context.resources.getDimension(R.dimen.delete_button_bottom_margin)

    val shadowSize = context.resources.getDimension(R.dimen.round_drawable_shadow_size)
    val shadowShiftX = context.resources.getDimension(R.dimen.round_drawable_shadow_shift_X)
    val shadowShiftY = context.resources.getDimension(R.dimen.round_drawable_shadow_shift_Y)
}
