package com.minevel.aideal

import android.content.Context
import com.minevel.aideal.model.CampaignAttributes
import com.minevel.aideal.model.CampaignData
import com.minevel.common.json.serialization.serialize
import java.lang.ref.WeakReference
import java.util.Observable
import java.util.Observer

internal class CampaignManager(
    private val aiDealCacheStorage: AiDealCacheStorage,
    private val socket: SocketClient,
    private val campaignPlayers: HashMap<Int, CampaignPlayer>
) : Observer {
    constructor(
        aiDealCacheStorage: AiDealCacheStorage,
        socket: SocketClient
    ) : this(aiDealCacheStorage, socket, HashMap())

    /**
     * Visit history is kept only in memory, not in aiDealCacheStorage.
     */
    private val pageVisitedHistory: MutableSet<PageType> by lazy { hashSetOf() }

    private fun pageHistoryEligibleToActivateCampaign(): Boolean = arrayOf(PageType.CART_FORM, PageType.CONVERSION).any { pageVisitedHistory.contains(it) }

    // Receive campaign event from server
    fun onCampaignReceived(contextReference: WeakReference<Context>?, pageTypes: ArrayList<PageType>, attributes: CampaignAttributes) {
        // Received cart_form conversion_page, do nothing
        if (pageTypes.contains(PageType.CART_FORM) || pageTypes.contains(PageType.CONVERSION)) {
            // Any campaign arriving on a cart-form or conversion page is ignored.
            return
        }

        // Received existing campaign, do nothing
        if (aiDealCacheStorage.getState() != CampaignState.DEFAULT) {
            // Only the DEFAULT state accepts a campaign. Once READY is set, later campaigns are
            // ignored.
            return
        }

        // Store campaign attributes to cache
        aiDealCacheStorage.apply {
            // Attributes are written before the state becomes READY, so a READY state always has
            // attributes stored.
            putString("aiDealCampaignAttributes", serialize(attributes))
            setState(CampaignState.READY)
        }

        // If cart user, do nothing
        if (pageTypes.contains(PageType.CART)) {
            // On a cart page the campaign stays cached as READY and can be started later through
            // startCampaign.
            return
        }

        // Start campaign now
        val context = contextReference?.get() ?: return
        // If the context has already been collected, the campaign stays READY and does not start.
        startCampaign(context, pageTypes)
    }

    fun startCampaign(context: Context, pageTypes: ArrayList<PageType>) {
        ensureCampaignPlayer()?.start(context, pageTypes)
    }

    // Disable campaign for all player
    fun terminateCampaign(context: Context) {
        // Every player created so far is terminated, not only the one for the current elementId.
        campaignPlayers.forEach { it.value.terminateCampaign(context) }
    }

    fun cancelCountDownCoroutine(context: Context) {
        ensureCampaignPlayer()?.cancelCountDownCoroutine(context)
    }

    fun setOfferCountDownTime(second: Int) {
        // Seconds are converted to milliseconds, e.g. 30 becomes 30000.
        ensureCampaignPlayer()?.offerCountDownTime = second * 1000L
    }

    fun hideAll(context: Context) {
        ensureCampaignPlayer()?.hideAll(context)
    }

    // Receive page visited event from campaign player
    fun storeVisitedPage(pageTypes: ArrayList<PageType>) {
        pageVisitedHistory.addAll(pageTypes)
    }

    private fun ensureCampaignPlayer(): CampaignPlayer? {
        val campaignData = CampaignData.load(aiDealCacheStorage) ?: return null

        // Make sure campaign player is already storage correctly
        if (campaignPlayers[campaignData.elementId] != null) {
            // Players are reused per elementId. A new player needs a non-null stateTemplate.
            return campaignPlayers[campaignData.elementId]
        } else if (campaignData.stateTemplate == null) {
            return null
        }

        // Disable offer badge if user already visited
        if (pageHistoryEligibleToActivateCampaign()) {
            // This applies only to newly created players. Cached players keep their current state.
            campaignData.currentState = CampaignState.DISABLED
        }

        // Initialize campaign player if campaign data is eligible
        return CampaignPlayer(aiDealCacheStorage, socket, campaignData).also {
            campaignPlayers[campaignData.elementId] = it
        }
    }

    // This function will be called every time when observed badge data changed
    override fun update(o: Observable, arg: Any?) {
        // The cast throws if an Observable other than BadgeConfiguration is observed.
        ensureCampaignPlayer()?.badgeConfigurationChanged(o as BadgeConfiguration)
    }
}
