/*
 * Test helper that writes a prepared standard-template campaign into AiDeal's cache under the keys
 * its fetches and socket use, and finds the campaign layout an activity shows. The config and
 * creative are read from files once, when the object is first used.
 */
package com.minevel.aideal

import android.app.Activity
import android.view.ViewGroup
import androidx.core.view.children
import com.minevel.AiDeal
import com.minevel.aideal.view.CampaignLayout
import java.io.File

/** The stand-in's standard-template campaign, element 101, cached as AiDeal's fetches and socket store it. */
internal object Campaigns {
    /**
     * The paths are relative to the working directory, so the tests must run from the directory
     * that holds stubs/.
     */
    val CONFIG = File("stubs/campaign-data/config.json").readText()
    val CREATIVE = File("stubs/campaign-data/campaign.json").readText()
    const val ATTRIBUTES = """{"element_id": 101, "campaign_id": 11, "coupon_code": "SAVE10"}"""

    /**
     * Writes the config, creative and attributes together with a state, READY unless another is
     * given, so a logged page can show the campaign without any network fetch.
     */
    fun cache(aiDeal: AiDeal, state: CampaignState = CampaignState.READY) {
        aiDeal.cacheStorage.apply {
            putString("aiDealConfig", CONFIG)
            putString("aiDealCampaign", CREATIVE)
            putString("aiDealCampaignAttributes", ATTRIBUTES)
            setState(state)
        }
    }

    /**
     * Only the direct children of the content view are searched. Null means no campaign layout is
     * shown.
     */
    fun layout(activity: Activity): CampaignLayout? =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.children.filterIsInstance<CampaignLayout>().firstOrNull()
}
