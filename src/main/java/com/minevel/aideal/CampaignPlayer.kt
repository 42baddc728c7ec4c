/*
 * Drives one campaign's on-screen state. Each start call derives a CampaignState from the page
 * types through a state template, reports the campaign over the socket on reaching FIRST_OFFER,
 * and then shows a web view, a badge icon or nothing. Display goes through CampaignLayout views
 * that are held weakly per Context hash, created lazily and attached to the window content. The
 * player listens to those layouts, so modal closing, countdown completion, offer taps and
 * interactions advance the shared CampaignData state or send socket events. This class redraws
 * only in start and terminateCampaign.
 */
package com.minevel.aideal

import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import com.minevel.aideal.ext.getWindow
import com.minevel.aideal.model.CampaignAttributes
import com.minevel.aideal.model.CampaignConfig
import com.minevel.aideal.model.CampaignCreative
import com.minevel.aideal.model.CampaignData
import com.minevel.aideal.model.CampaignInteractionEvent
import com.minevel.aideal.model.CampaignStateTemplate
import com.minevel.aideal.model.OneStepTemplate
import com.minevel.aideal.model.StandardTemplate
import com.minevel.aideal.view.CampaignLayout
import java.lang.ref.WeakReference

internal class CampaignPlayer : CampaignLayout.LayoutEventListener {
  private val socket: SocketClient
  private val campaignData: CampaignData
  private val aiDealCacheStorage: AiDealCacheStorage
  private val stateTemplate: CampaignStateTemplate
  /**
   * Keyed by Context.hashCode(), with weak references so a layout can be collected with its
   * screen. The second constructor shares the caller's map, so players built that way see each
   * other's layouts.
   */
  private val campaignLayouts: HashMap<Int, WeakReference<CampaignLayout>>

  /**
   * Reads and writes straight through to campaignData, so the value lives with the data and not
   * with the player.
   */
  var offerCountDownTime: Long
    get() = campaignData.offerCountDownTime
    set(timeInMS) { campaignData.offerCountDownTime = timeInMS }

  constructor(
    aiDealCacheStorage: AiDealCacheStorage,
    socket: SocketClient,
    campaignData: CampaignData
  ) {
    this.aiDealCacheStorage = aiDealCacheStorage
    this.socket = socket
    this.campaignData = campaignData
    this.campaignLayouts = HashMap()
    // Throws if the restored data carries no state template.
    this.stateTemplate = campaignData.stateTemplate!!
  }

  constructor(
    aiDealCacheStorage: AiDealCacheStorage,
    socket: SocketClient,
    attributes: CampaignAttributes,
    config: CampaignConfig,
    campaign: CampaignCreative,
    campaignLayouts: HashMap<Int, WeakReference<CampaignLayout>>
  ) {
    this.aiDealCacheStorage = aiDealCacheStorage
    this.socket = socket
    campaignData = CampaignData(aiDealCacheStorage, attributes, config, campaign)
    this.campaignLayouts = campaignLayouts
    // A freshly created campaign always starts with StandardTemplate, whatever template its data
    // may report.
    stateTemplate = StandardTemplate()
  }

  fun badgeConfigurationChanged(badgeConfiguration: BadgeConfiguration) {
    // Layouts whose references have been cleared are skipped silently.
    for ((_, value) in campaignLayouts) {
      value.get()?.changeBadgePositionByConfiguration(badgeConfiguration)
    }
  }

  fun start(context: Context, pageTypes: ArrayList<PageType>) {
    // check if the state needs to be updated by pageType
    val currentState = campaignData.currentState
    val newState = stateTemplate.getNewState(currentState, pageTypes)
    // The state is only written when a change is allowed. For example, a silenced page listed
    // together with CART still updates the state.
    if (canUpdateState(pageTypes) && currentState != newState) {
      campaignData.currentState = newState
    }

    val isControl = campaignData.isControl
    // This is saved before the control and silenced check, so control-group campaigns are still
    // recorded; only when the state has moved to FIRST_OFFER, not on a silenced page that kept it.
    if (newState == CampaignState.FIRST_OFFER && campaignData.currentState == newState) {
      saveCampaign(isControl)
    }

    if (isControl || isSilencedPage(pageTypes)) {
      // do not update UI for control group or silenced page
      hideAll(context)
      return
    }

    updateUI(context, newState)
  }

  fun hideAll(context: Context) {
    // Affects only the layout for this context. Nothing is created when none exists.
    campaignLayouts[context.hashCode()]?.get()?.updateCreativeDisplay(false, false)
  }

  fun terminateCampaign(context: Context) {
    campaignData.currentState = CampaignState.DISABLED
    // Passes through updateUI, so the DISABLED state hides the layout for this context.
    updateUI(context, campaignData.currentState)
  }

  fun cancelCountDownCoroutine(context: Context) {
    campaignLayouts[context.hashCode()]?.get()?.cancelCountDownCoroutine()
  }

  private fun canUpdateState(pageTypeList: ArrayList<PageType>): Boolean {
    // state will not update if silenced page triggered
    // only willget will update the state
    if (!isSilencedPage(pageTypeList)) return true

    val willgetPageTypeList = listOf(PageType.CART, PageType.CART_FORM, PageType.CONVERSION)
    for (pageType in pageTypeList) {
      if (willgetPageTypeList.contains(pageType)) return true
    }

    return false
  }

  private fun isSilencedPage(pageTypeList: ArrayList<PageType>): Boolean {
    // True if any one page type is silenced, even when the others are not.
    return pageTypeList.any { pageType -> campaignData.silencedPageTypeSet.contains(pageType) }
  }

  private fun updateUI(context: Context, campaignState: CampaignState) {
    when (campaignState) {
      CampaignState.DEFAULT,
      CampaignState.READY,
      CampaignState.DISABLED,
      CampaignState.UNKNOWN ->
        hideAll(context)
      // The first views show the full web view and report a show event. The follow-up states show
      // only the badge.
      CampaignState.FIRST_OFFER -> {
        showWebView(context)
        onCampaignInteraction(CampaignInteractionEvent.Name.SHOW_OFFER_VIEW.event)
      }
      CampaignState.OFFER ->
        showBadgeIcon(context)
      CampaignState.FIRST_PRESENT -> {
        showWebView(context)
        onCampaignInteraction(CampaignInteractionEvent.Name.SHOW_PRESENT_VIEW.event)
      }
      CampaignState.PRESENT ->
        showBadgeIcon(context)
    }
  }

  private fun saveCampaign(isControl: Boolean) {
    campaignData.attributes.isControl = isControl
    socket.sendSaveCampaign(campaignData.attributes)
  }

  private fun showWebView(context: Context) {
    ensureCampaignLayout(context).updateCreativeDisplay(false, true)
  }

  private fun showBadgeIcon(context: Context) {
    ensureCampaignLayout(context).updateCreativeDisplay(true, false)
  }

  /**
   * Reuses the live layout for this context. Otherwise it builds one, registers it before
   * attaching it, and adds it to the content view. The !! throws if the window has no content
   * view.
   */
  private fun ensureCampaignLayout(context: Context): CampaignLayout {
    val oldCampaignLayout = campaignLayouts[context.hashCode()]?.get()
    if (oldCampaignLayout != null) { return oldCampaignLayout }

    val newCampaignLayout = CampaignLayout(context, campaignData, this)
    campaignLayouts[context.hashCode()] = WeakReference(newCampaignLayout)
    getWindow(context).decorView.findViewById<ViewGroup>(android.R.id.content)!!.addView(newCampaignLayout)
    return newCampaignLayout
  }

  private fun sendCampaignInteractionEvent(interactionEventName: String) {
    socket.sendCampaignInteractionEvent(
      CampaignInteractionEvent(
        campaignData.attributes.campaignId,
        campaignData.attributes.elementId,
        interactionEventName
      )
    )
  }

  override fun onModalClosed() {
    if (campaignData.currentState == CampaignState.FIRST_OFFER) {
      // first offer -> offer
      campaignData.currentState = CampaignState.OFFER
      // Sets the deadline when the modal is closed, not when it is shown. For example, a 60000 ms
      // countdown closed at time T ends at T+60000.
      campaignData.offerEndTime = System.currentTimeMillis() + campaignData.offerCountDownTime
    }
    // This runs after the first check. A state just set to OFFER is not FIRST_PRESENT, so a single
    // call makes at most one transition.
    if (campaignData.currentState == CampaignState.FIRST_PRESENT) {
      // first present -> present
      campaignData.currentState = CampaignState.PRESENT
    }
  }

  override fun onOfferTapped(context: Context) {
    // Checks the template held in campaignData, not this player's stateTemplate field. Only
    // one-step campaigns broadcast the tap.
    if (campaignData.stateTemplate !is OneStepTemplate) {
      return
    }
    val bcData = Intent()
    bcData.putExtra("element_id", campaignData.elementId)
    bcData.action = "aideal_offer_tapped"
    context.sendBroadcast(bcData)
  }

  override fun onCountDownCompleted() {
    // Only marks the data DISABLED. Nothing is hidden until the next start or terminateCampaign
    // call.
    campaignData.currentState = CampaignState.DISABLED
  }

  override fun onCampaignInteraction(interactionEventName: String) {
    sendCampaignInteractionEvent(interactionEventName)
  }
}
