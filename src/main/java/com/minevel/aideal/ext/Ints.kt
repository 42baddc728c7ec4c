package com.minevel.aideal.ext

import android.content.res.Resources
import kotlin.math.roundToInt

/**
 * Read once from system resources, so it is the whole display's density.
 */
val displayMetricDensity: Float by lazy {
    Resources.getSystem().displayMetrics.density
}

// Convert dp(in integer) to pixels(in integer) using screen density
fun Int.dpToPx(): Int = (this * displayMetricDensity).roundToInt()

/**
 * Rounds to nearest, half up: 5 px at density 2.0 gives 3 dp.
 */
fun Int.pxToDp(): Int = (this / displayMetricDensity).roundToInt()
