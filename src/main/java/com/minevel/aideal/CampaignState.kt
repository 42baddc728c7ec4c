/*
 * Holds a fixed state machine for a campaign, where each state is a singleton naming its next
 * state for cart, cart-form, conversion and all other page lists. changeState moves one step per
 * call. States turn into lowercase class names through toString, and valueOf turns such a name
 * back into its object, giving UNKNOWN when nothing matches.
 */
package com.minevel.aideal

import java.util.ArrayList
import java.util.Locale

internal sealed class CampaignState {

    /**
     * These are vars on shared singletons, so reassigning one changes that transition for every
     * caller.
     */
    abstract var whenCart: CampaignState
    abstract var whenCartForm: CampaignState
    abstract var whenConversion: CampaignState
    abstract var whenElse: CampaignState

    val name: String
        get() = toString()

    /**
     * The checks run in a fixed order, so a list holding both CART and CONVERSION yields whenCart,
     * and an empty list yields whenElse. For example, READY with [] gives FIRST_OFFER, and READY
     * with [CONVERSION] gives DISABLED.
     */
    fun changeState(pageTypes: ArrayList<PageType>): CampaignState =
        when {
            pageTypes.contains(PageType.CART) -> whenCart
            pageTypes.contains(PageType.CART_FORM) -> whenCartForm
            pageTypes.contains(PageType.CONVERSION) -> whenConversion
            else -> whenElse
        }

    /**
     * FIRST_OFFER becomes "first_offer". Locale.ROOT keeps this independent of the device locale,
     * which valueOf relies on.
     */
    override fun toString(): String = javaClass.simpleName.toLowerCase(Locale.ROOT)

    object DEFAULT : CampaignState() {
        override var whenCart: CampaignState = DEFAULT
        override var whenCartForm: CampaignState = DISABLED
        override var whenConversion: CampaignState = DISABLED
        override var whenElse: CampaignState = DEFAULT
    }

    object READY : CampaignState() {
        override var whenCart: CampaignState = READY
        override var whenCartForm: CampaignState = DISABLED
        override var whenConversion: CampaignState = DISABLED
        override var whenElse: CampaignState = FIRST_OFFER
    }

    /**
     * FIRST_OFFER is passed once. On any non-cart, non-conversion page it moves to OFFER, which
     * then stays put.
     */
    object FIRST_OFFER : CampaignState() {
        override var whenCart: CampaignState =
            FIRST_PRESENT
        override var whenCartForm: CampaignState =
            FIRST_PRESENT
        override var whenConversion: CampaignState =
            DISABLED
        override var whenElse: CampaignState =
            OFFER
    }

    object OFFER : CampaignState() {
        override var whenCart: CampaignState =
            FIRST_PRESENT
        override var whenCartForm: CampaignState =
            FIRST_PRESENT
        override var whenConversion: CampaignState =
            DISABLED
        override var whenElse: CampaignState =
            OFFER
    }

    /**
     * Lasts one step, since every non-conversion page moves it on to PRESENT.
     */
    object FIRST_PRESENT : CampaignState() {
        override var whenCart: CampaignState =
            PRESENT
        override var whenCartForm: CampaignState =
            PRESENT
        override var whenConversion: CampaignState =
            DISABLED
        override var whenElse: CampaignState =
            PRESENT
    }

    object PRESENT : CampaignState() {
        override var whenCart: CampaignState = PRESENT
        override var whenCartForm: CampaignState = PRESENT
        override var whenConversion: CampaignState = DISABLED
        override var whenElse: CampaignState = PRESENT
    }

    /**
     * Absorbing: every page list maps back to DISABLED.
     */
    object DISABLED : CampaignState() {
        override var whenCart: CampaignState = DISABLED
        override var whenCartForm: CampaignState = DISABLED
        override var whenConversion: CampaignState = DISABLED
        override var whenElse: CampaignState = DISABLED
    }

    object UNKNOWN : CampaignState() {
        override var whenCart: CampaignState = DISABLED
        override var whenCartForm: CampaignState = DISABLED
        override var whenConversion: CampaignState = DISABLED
        override var whenElse: CampaignState = DISABLED
    }

    companion object {
        /**
         * Matching is exact and case-sensitive, so "ready" gives READY while "READY" gives
         * UNKNOWN.
         */
        fun valueOf(stateString: String): CampaignState {
            return fromString(stateString)
        }

        // Finds the state object whose name matches, falling back to UNKNOWN
        private fun fromString(stateString: String): CampaignState =
            CampaignState::class.sealedSubclasses
                .firstOrNull { it.objectInstance?.toString() == stateString }
                ?.objectInstance ?: UNKNOWN
    }
}
