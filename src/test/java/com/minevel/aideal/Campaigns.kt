package com.minevel.aideal

import android.app.Activity
import android.view.ViewGroup
import androidx.core.view.children
import com.minevel.AiDeal
import com.minevel.aideal.view.CampaignLayout

/** One standard-template campaign, element 7, cached as AiDeal's fetches and socket store it. */
internal object Campaigns {
    const val CONFIG = """{"apikey": "key", "campaign_objects_by_element_id": {"7": {"campaign_id": 3,
        "element_id": 7, "template_type": "timesale_ver5_app",
        "variables": {"badge_icon_url": "http://localhost:9/bell.png", "limit": "10"}}}}"""
    const val CREATIVE = """{"7": {"css": "p {}", "views": {"offer": "<p>offer</p>", "present": "<p>present</p>"}}}"""
    const val ATTRIBUTES = """{"element_id": 7, "campaign_id": 3, "coupon_code": "SAVE10"}"""

    fun cache(aiDeal: AiDeal, state: CampaignState = CampaignState.READY) {
        aiDeal.cacheStorage.apply {
            putString("aiDealConfig", CONFIG)
            putString("aiDealCampaign", CREATIVE)
            putString("aiDealCampaignAttributes", ATTRIBUTES)
            setState(state)
        }
    }

    fun layout(activity: Activity): CampaignLayout? =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.children.filterIsInstance<CampaignLayout>().firstOrNull()
}
