/*
 * Parsed config cache holding campaign configs keyed by element ID text.
 */
package com.minevel.aideal.model

import com.minevel.common.json.Deserialization

@Deserialization
internal data class Configs(
    val apikey: String,
    val campaignObjectsByElementId: Map<String, CampaignConfig>,
)
