/*
 * Lists the standard template's states in insertion order. Each apply writes transition targets
 * onto the CampaignState value itself and returns it for the set.
 */
package com.minevel.aideal.model

import com.minevel.aideal.CampaignState

internal class StandardTemplate: CampaignStateTemplate() {
    override fun setupStateSet(): Set<CampaignState> =
        linkedSetOf(
            CampaignState.DEFAULT,
            CampaignState.READY.apply {
                // READY keeps itself as its whenCart target, while both offer states lead to
                // FIRST_PRESENT.
                whenCart = CampaignState.READY
            },
            CampaignState.FIRST_OFFER.apply {
                whenCart = CampaignState.FIRST_PRESENT
                whenCartForm = CampaignState.FIRST_PRESENT
            },
            CampaignState.OFFER.apply {
                whenCart = CampaignState.FIRST_PRESENT
                whenCartForm = CampaignState.FIRST_PRESENT
            },
            CampaignState.FIRST_PRESENT,
            CampaignState.PRESENT,
            CampaignState.DISABLED
        )
}
