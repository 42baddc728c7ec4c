/*
 * Hosts a campaign's web modal, its close button and a countdown badge, and switches between the
 * modal over a dimmed backdrop and the badge alone. Construction hides all three children, adds
 * them and wires their taps. The tap handlers, dismissModal and the end of the countdown all route
 * through updateCreativeDisplay. The modal calls back through Modal.Listener: a finished page
 * reveals it, copy puts the coupon on the clipboard, and close reports the offer tap and
 * dismisses. Outgoing events go to LayoutEventListener, and job holds the per-second countdown
 * coroutine so it can be cancelled.
 */
package com.minevel.aideal.view

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast

import com.minevel.aideal.BadgeConfiguration
import com.minevel.aideal.CampaignState
import com.minevel.aideal.ConfigLang
import com.minevel.aideal.ext.dpToPx
import com.minevel.aideal.model.CampaignData
import com.minevel.aideal.model.CampaignInteractionEvent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * This view is created for organizing related views such as modal, [CloseButton] and [BadgeIcon] etc.
 * together.
 */
@SuppressLint("ViewConstructor")
internal class CampaignLayout(
    context: Context,
    private val campaignData: CampaignData,
    private val campaignEventListener: LayoutEventListener
) : RelativeLayout(context), Modal.Listener {

    /**
     * showWebView only starts the HTML load, so the modal and close button become visible here
     * once the page is ready.
     */
    override fun onPageFinished() {
        // Show elements only after the web page is finished loading.
        modal.visibility = View.VISIBLE
        closeButton.visibility = View.VISIBLE
    }

    /**
     * couponCode is never null, because a missing attribute becomes an empty string, which takes
     * the log branch.
     */
    override fun onCopyCode() {
        // If there is a coupon code, copy it to the clipboard.
        if (couponCode.isNotEmpty()) {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText(CLIP_DATA_LABEL, couponCode)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(
                context, "Coupon Copied to Clipboard", Toast.LENGTH_SHORT
            ).show()
        } else {
            Log.d("CampaignLayout", "No Coupon Code")
        }
    }

    /**
     * The listener receives onOfferTapped first, then onModalClosed from dismissModal.
     */
    override fun onClose() {
        campaignEventListener.onOfferTapped(context)
        dismissModal()
    }

    override fun sendCampaignEvent(eventName: String) {
        campaignEventListener.onCampaignInteraction(eventName)
    }

    /**
     * These initialize in textual order before the init block runs, so modal and closeButton exist
     * when init uses them; modal receives this layout as its listener.
     */
    private val variables = campaignData.campaignConfig.variables
    private val enablesTimer = variables.enablesTimer
    private val couponCode = campaignData.attributes.couponCode.orEmpty()
    private val modal = Modal(context, couponCode, this)
    private val closeButton = CloseButton(context)

    /*
    * The badge icon is created lazily on first access.
    */
    private val badgeIcon by lazy {
        BadgeIcon(
            context,
            variables.baseColor,
            variables.notice,
            variables.badgeIconUrl,
            ConfigLang.fromString(variables.countdownLang)
        )
    }

    /**
     * Set by showBadgeIcon and cancelled by hideBadgeIcon or cancelCountDownCoroutine; callers
     * outside can only read it.
     */
    var job: Job? = null
        private set

    /**
     * setViewId must run before addViews, because the close button's layout rules refer to
     * modal.id.
     */
    init {
        badgeIcon.badgePositionOverride = variables.badgePosition
        setViewId()
        hideViews()
        addViews()
        listenClicks()
    }

    /**
     * The two flags act independently. Only when both are false is the whole layout set to GONE
     * and the badge position reset; showing either one shows the layout again.
     */
    fun updateCreativeDisplay(
        badgeIconDisplay: Boolean,
        webViewDisplay: Boolean
    ) {
        if (!badgeIconDisplay && !webViewDisplay) {
            badgeIcon.resetBadgeIconPosition()
            visibility = View.GONE
        } else {
            visibility = View.VISIBLE
        }

        // After the layout's own visibility is set, badge and web view are handled separately, so
        // passing true for both shows both.
        if (badgeIconDisplay) {
            showBadgeIcon()
        } else {
            hideBadgeIcon()
        }

        if (webViewDisplay) {
            showWebView()
        } else {
            hideWebView()
        }
    }

    fun cancelCountDownCoroutine() {
        job?.cancel()
    }

    fun changeBadgePositionByConfiguration(
        badgeConfiguration: BadgeConfiguration,
    ) {
        if (badgeConfiguration.allowsDisplay) {
            badgeIcon.visibility = View.VISIBLE
        } else {
            badgeIcon.visibility = View.GONE
        }
        // Visibility is set directly here, bypassing updateCreativeDisplay, so the countdown job
        // and the layout's own visibility stay as they are.
        badgeIcon.badgePositionOverride = badgeConfiguration.positionOverride
    }

    private fun setViewId() {
        // View.generateViewId() is available from API 17.
        if (Build.VERSION.SDK_INT < 17) {
            return
        }

        modal.id = View.generateViewId()
    }

    /*
    * Since the modal is rendered by loading an HTML string, a little time is required to load it.
    * The position of the close button is based on the edge of this modal view, therefore
    * hide the views until the web page is finished loading.
    */
    private fun hideViews() {
        modal.visibility = View.GONE
        closeButton.visibility = View.GONE

        // Set badge icon invisible in advance, until it is moved to its position.
        badgeIcon.visibility = View.GONE
    }

    private fun addViews() {
        addModal()
        addCloseButton()
        addBadgeIcon()
    }

    private fun addModal() {
        LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            addRule(CENTER_IN_PARENT)
            addView(modal, this)
        }
    }

    private fun addCloseButton() {
        // With 36 dp, both margins are -18 dp. RIGHT_OF and ALIGN_TOP first place the button just
        // right of the modal, level with its top edge. The negative margins then pull it left and
        // up by half its size, which centres it on the modal's top-right corner.
        val closeButtonSize = 36.dpToPx()
        LayoutParams(
            closeButtonSize,
            closeButtonSize
        ).apply {
            addRule(RIGHT_OF, modal.id)
            addRule(ALIGN_TOP, modal.id)
            leftMargin =
                -closeButtonSize / 2
            topMargin =
                leftMargin
            addView(closeButton, this)
        }
    }

    private fun addBadgeIcon() {
        // The badge gets a fixed 60x80 dp box with no layout rules, and setBadgeIconPosition
        // places it.
        val width = 60.dpToPx()
        val height = 80.dpToPx()
        LayoutParams(width, height).apply {
            addView(badgeIcon, this)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun listenClicks() {
        // A tap on the backdrop dismisses the modal. The layout is clickable only between
        // showWebView and hideWebView.
        setOnClickListener {
            dismissModal()
            isClickable = false
            campaignEventListener.onCampaignInteraction(CampaignInteractionEvent.Name.CLICK_FILTER.event)
        }

        closeButton.setOnClickListener {
            dismissModal()
            isClickable = false
            campaignEventListener.onCampaignInteraction(CampaignInteractionEvent.Name.CLICK_CLOSE.event)
        }

        /*
        * The same handler is used for the badge in every campaign state.
        */
        badgeIcon.setOnClickListener {
            // Swaps the badge for the modal; hiding the badge also cancels its countdown.
            updateCreativeDisplay(
                badgeIconDisplay = false,
                webViewDisplay = true
            )

            campaignEventListener.onCampaignInteraction(CampaignInteractionEvent.Name.CLICK_BADGE.event)
        }
    }

    /**
     * Showing the badge re-runs showBadgeIcon, which may launch a new countdown job.
     */
    private fun dismissModal() {
        updateCreativeDisplay(
            badgeIconDisplay = true,
            webViewDisplay = false
        )

        campaignEventListener.onModalClosed()
    }

    private fun showWebView() {
        // The HTML is loaded again each time the web view is shown.
        modal.loadData(
            campaignData.html,
            MIME_TYPE,
            ENCODING
        )
        setBackgroundColor(Color.BLACK)
        // An alpha of 128 out of 255 makes the black backdrop about half opaque.
        background.alpha = 128
        isClickable = true
    }

    private fun showBadgeIcon() {
        setBadgeIconPosition()
        badgeIcon.visibility = View.VISIBLE
        val currentState = campaignData.currentState
        // FIRST_OFFER always counts down, and OFFER counts down only when enablesTimer is set.
        // PRESENT and FIRST_PRESENT show the present text. Any other state, including OFFER with
        // the timer off, hides the whole layout.
        when {
            currentState == CampaignState.FIRST_OFFER ||
                    (currentState == CampaignState.OFFER && enablesTimer) -> {
                job = GlobalScope.launch(Dispatchers.Main) {
                    val endTime = campaignData.offerEndTime
                    // Example: with 3500 ms left, the badge shows 3500, 2500, 1500 and 500. Then
                    // diff becomes -500, the loop ends and completion fires. If the state leaves
                    // the offer states first, the loop ends with diff above 0 and nothing more
                    // happens. The coroutine runs on Dispatchers.Main, so badge updates happen on
                    // the UI thread.
                    var diff = endTime - System.currentTimeMillis()
                    while (
                        diff > 0 &&
                        (campaignData.currentState == CampaignState.FIRST_OFFER ||
                                campaignData.currentState == CampaignState.OFFER)
                    ) {
                        badgeIcon.updateCountdown(diff)
                        delay(1000L)
                        diff = endTime - System.currentTimeMillis()
                    }

                    if (diff <= 0) {
                        campaignEventListener.onCountDownCompleted()

                        // Hide the badge when the countdown is completed.
                        updateCreativeDisplay(
                            badgeIconDisplay = false,
                            webViewDisplay = false
                        )
                    }
                }
            }

            currentState == CampaignState.PRESENT || currentState == CampaignState.FIRST_PRESENT -> badgeIcon.text.text =
                badgeIcon.presentText

            else -> updateCreativeDisplay(
                badgeIconDisplay = false,
                webViewDisplay = false
            )
        }
    }

    private fun setBadgeIconPosition() {
        val position = badgeIcon.getBadgeIconPosition()
        badgeIcon.setPosition(position)
    }

    private fun hideWebView() {
        modal.visibility = View.GONE
        closeButton.visibility = View.GONE
        setBackgroundColor(Color.TRANSPARENT)
        isClickable = false
    }

    private fun hideBadgeIcon() {
        job?.cancel()
        badgeIcon.visibility = View.GONE
    }

    fun badgeIconVisibility(): Int {
        return badgeIcon.visibility
    }

    fun modalVisibility(): Int {
        return modal.visibility
    }

    fun closeBtnVisibility(): Int {
        return closeButton.visibility
    }

    interface LayoutEventListener {
        fun onOfferTapped(context: Context)

        fun onCountDownCompleted()

        fun onModalClosed()

        fun onCampaignInteraction(interactionEventName: String)
    }

    companion object {
        const val DEFAULT_BASE_COLOR = "#ff4646"
        const val DEFAULT_NOTICE = "NOTICE"
        const val DEFAULT_COUNTDOWN_LANG = "universal"
        const val DEFAULT_ICON_URL =
            "https://publish.vendor.example/assets/campaigns/coupon/icons/bell.png"
        const val DEFAULT_BADGE_POSITION = "left_bottom"

        private const val BADGE_MARGIN_TOP = 20
        /**
         * ENCODING and MIME_TYPE are passed to modal.loadData in showWebView, and CLIP_DATA_LABEL
         * labels the clipboard entry in onCopyCode.
         */
        private const val ENCODING = "UTF-8"
        private const val MIME_TYPE = "text/html"
        private const val CLIP_DATA_LABEL = "aiDealCouponCode"
    }
}
