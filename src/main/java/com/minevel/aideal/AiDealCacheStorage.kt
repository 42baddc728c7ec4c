/*
 * Keeps the AiDeal session ids and campaign state in CacheStorage, with overloads that apply a
 * two-hour max age. setSessionExpires and resetSession act on the same three keys, and getState
 * and setState store CampaignState by its enum name.
 */
package com.minevel.aideal

import android.app.Application
import com.minevel.common.CacheStorage

/** Default max age of cached entries: two hours. */
private const val TWO_HOURS_IN_SECONDS = 7200

private const val KEY_AIDEAL_USID = "aiDealUsid"
private const val KEY_AIDEAL_SID = "aiDealSid"
private const val KEY_AIDEAL_CAMPAIGN_STATE = "aiDealCampaignState"

internal open class AiDealCacheStorage(application: Application) : CacheStorage(application) {

  fun putString(key: String, value: String) {
    putString(key, value, TWO_HOURS_IN_SECONDS)
  }

  fun putLong(key: String, value: Long) {
    putLong(key, value, TWO_HOURS_IN_SECONDS)
  }

  fun putInt(key: String, value: Int) {
    putInt(key, value, TWO_HOURS_IN_SECONDS)
  }

  fun setSessionExpires(maxAge: Int) {
    // Rewrites each session value that is present with the new max age; absent keys stay absent.
    getString(KEY_AIDEAL_USID)?.let { putString(KEY_AIDEAL_USID, it, maxAge) }
    getString(KEY_AIDEAL_SID)?.let { putString(KEY_AIDEAL_SID, it, maxAge) }
    getString(KEY_AIDEAL_CAMPAIGN_STATE)?.let { putString(KEY_AIDEAL_CAMPAIGN_STATE, it, maxAge) }
  }

  fun resetSession() {
    remove(KEY_AIDEAL_USID)
    remove(KEY_AIDEAL_SID)
    remove(KEY_AIDEAL_CAMPAIGN_STATE)
  }

  fun getState(): CampaignState {
    // A missing entry yields DEFAULT, but a stored name that is not a CampaignState constant makes
    // valueOf throw IllegalArgumentException.
    return getString(KEY_AIDEAL_CAMPAIGN_STATE)
        ?.let { CampaignState.valueOf(it) }
        ?: CampaignState.DEFAULT
  }

  fun setState(state: CampaignState) {
    putString(KEY_AIDEAL_CAMPAIGN_STATE, state.name)
  }

}
