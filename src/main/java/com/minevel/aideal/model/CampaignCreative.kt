/*
 * Pairs a creative's CSS, empty by default, with its views.
 */
package com.minevel.aideal.model

internal data class CampaignCreative(
    val css: String = "",
    val views: Views = Views()
)
