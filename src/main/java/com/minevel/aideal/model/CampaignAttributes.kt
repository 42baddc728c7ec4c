/*
 * Identifies a campaign element and coupon; only isControl is mutable.
 */
package com.minevel.aideal.model

data class CampaignAttributes(
    val elementId: Int,
    val campaignId: Int,
    val couponCode: String? = null,
    var isControl: Boolean? = null
)
