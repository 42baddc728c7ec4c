package com.minevel.aideal.model

/**
 * Keys are element ids as decimal strings, matched via elementId.toString().
 */
@Deserialization
internal data class Configs(
    val apikey: String,
    val campaignObjectsByElementId: Map<String, CampaignConfig>,
)
