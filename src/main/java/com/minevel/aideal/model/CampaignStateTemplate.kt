package com.minevel.aideal.model

import com.minevel.aideal.CampaignState
import com.minevel.aideal.PageType

internal abstract class CampaignStateTemplate {
    private val stateFlowSet: Set<CampaignState>
        get() = setupStateSet()

    /**
     * If currentState is already in the set, the result is one changeState step from it, and that
     * step may fall outside the set. Otherwise it steps until it lands on a member and returns
     * that member. A chain that never reaches the set does not end.
     */
    fun getNewState(currentState: CampaignState, pageTypes: ArrayList<PageType>): CampaignState {
        var currentState = currentState
        // Reading the set applies this template's transitions to the shared state objects, so it
        // comes before the first step.
        val stateFlowSet = stateFlowSet
        var newState = currentState.changeState(pageTypes)
        while (!stateFlowSet.contains(currentState)) {
            newState = currentState.changeState(pageTypes)
            currentState = newState
        }
        return newState
    }

    abstract fun setupStateSet(): Set<CampaignState>
}
