/*
 * Lists the one-step template's states in insertion order. Each apply writes transition targets
 * onto the CampaignState value itself.
 */
package com.minevel.aideal.model

import com.minevel.aideal.CampaignState

internal class OneStepTemplate: CampaignStateTemplate() {
    override fun setupStateSet(): Set<CampaignState> =
        linkedSetOf(
            CampaignState.DEFAULT,
            CampaignState.READY.apply {
                // READY goes straight to FIRST_OFFER, and both offer states lead only to OFFER.
                // Neither present state is in this set.
                whenCart = CampaignState.FIRST_OFFER
            },
            CampaignState.FIRST_OFFER.apply {
                whenCart = CampaignState.OFFER
                whenCartForm = CampaignState.OFFER
            },
            CampaignState.OFFER.apply {
                whenCart = CampaignState.OFFER
                whenCartForm = CampaignState.OFFER
            },
            CampaignState.DISABLED
        )
}
