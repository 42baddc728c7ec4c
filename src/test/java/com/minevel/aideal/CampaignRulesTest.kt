/*
 * Unit tests for the campaign state rules and the control-group draw. A template's getNewState
 * maps the current state and the visited page types to the next state. The standard template stays
 * READY on a cart page, offers on other pages, presents on the cart form and disables on
 * conversion. The one-step template offers from the cart page onward. calculateIsControl decides
 * from a campaign id, a percent and a draw from 0 to 99 whether the user is in the control group.
 * The tests check that membership follows the percent exactly, repeats for the same inputs and
 * moves with the campaign id.
 */
package com.minevel.aideal

import com.minevel.aideal.model.CampaignAttributes
import com.minevel.aideal.model.CampaignConfig
import com.minevel.aideal.model.CampaignCreative
import com.minevel.aideal.model.CampaignData
import com.minevel.aideal.model.OneStepTemplate
import com.minevel.aideal.model.StandardTemplate
import com.minevel.aideal.model.Variables
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CampaignRulesTest {
    /**
     * Each visit is a list because getNewState takes all page types of the page being visited.
     */
    private val top = arrayListOf<PageType>(PageType.TOP)
    private val cart = arrayListOf<PageType>(PageType.CART)
    private val cartForm = arrayListOf<PageType>(PageType.CART_FORM)
    private val conversion = arrayListOf<PageType>(PageType.CONVERSION)

    @Test
    fun standardTemplateOffersThenPresentsOnCartPages() {
        val template = StandardTemplate()
        // Walks the standard path: READY waits on cart, goes to FIRST_OFFER on top, becomes OFFER
        // on the next page, turns into FIRST_PRESENT on the cart form, becomes PRESENT, and ends
        // DISABLED on conversion.
        assertEquals(CampaignState.READY, template.getNewState(CampaignState.READY, cart))
        assertEquals(CampaignState.FIRST_OFFER, template.getNewState(CampaignState.READY, top))
        assertEquals(CampaignState.OFFER, template.getNewState(CampaignState.FIRST_OFFER, top))
        assertEquals(CampaignState.FIRST_PRESENT, template.getNewState(CampaignState.OFFER, cartForm))
        assertEquals(CampaignState.PRESENT, template.getNewState(CampaignState.FIRST_PRESENT, top))
        assertEquals(CampaignState.DISABLED, template.getNewState(CampaignState.PRESENT, conversion))
        // DISABLED stays DISABLED even on a top page, which would otherwise start an offer.
        assertEquals(CampaignState.DISABLED, template.getNewState(CampaignState.DISABLED, top))
    }

    @Test
    fun oneStepTemplateOffersOnTheCartPageFromItsFirstUse() {
        // A standard-template transition runs before the one-step template is built. The one-step
        // results below are therefore checked after another template has been used.
        StandardTemplate().getNewState(CampaignState.READY, top)
        val template = OneStepTemplate()
        assertEquals(CampaignState.FIRST_OFFER, template.getNewState(CampaignState.READY, cart))
        assertEquals(CampaignState.OFFER, template.getNewState(CampaignState.FIRST_OFFER, cartForm))
        assertEquals(CampaignState.OFFER, template.getNewState(CampaignState.OFFER, cart))
        assertEquals(CampaignState.DISABLED, template.getNewState(CampaignState.OFFER, conversion))
    }

    @Test
    fun controlGroupHoldsThePercentOfMembersTheCampaignIdPicks() {
        val data = CampaignData(
            AiDealCacheStorage(RuntimeEnvironment.getApplication()),
            CampaignAttributes(elementId = 7, campaignId = 3),
            CampaignConfig(campaignControlPercent = 0, campaignId = 3, elementId = 7, variables = Variables()),
            CampaignCreative()
        )
        // A user's members are the draws 0..99 that land in control. With 30 percent, exactly 30
        // of the 100 draws qualify, so the percent splits the range rather than sampling it.
        val members = { campaignId: Int, percent: Int ->
            (0..99).filter { data.calculateIsControl(campaignId, percent, it) }
        }

        assertEquals(30, members(3, 30).size)
        // The same id and percent always pick the same draws, so the outcome is repeatable.
        assertEquals(members(3, 30), members(3, 30))
        assertEquals(100, members(3, 100).size)
        assertEquals(0, members(3, 0).size)
        // Campaign 4 at the same percent picks a different set of draws, so the id decides which
        // draws fall in control.
        assertFalse(members(3, 30) == members(4, 30))
        // A zero percent never puts the user in control, and draws no number.
        assertFalse(data.isControl)
    }
}
