package com.minevel.aiqua.sdk.condition.precondition

import com.minevel.aiqua.sdk.condition.Condition
import com.minevel.aiqua.sdk.condition.ConditionMatcher
import com.minevel.aiqua.sdk.event.LoggedEvent
import org.json.JSONObject

/**
 * Evaluates whether a Precondition is satisfied
 * by a list of logged events and configured ConditionMatcher.
 */
class PreconditionMatcher(
    private val precondition: Precondition,
    private val conditionMatcher: ConditionMatcher
) {

    /**
     * Return true if the group's events match, combined by its logical operator.
     */
    private fun matchesAdditional(additional: AdditionalCondition, loggedEvents: Array<LoggedEvent>) = when (additional.operator) {
        LogicalOperator.OR -> additional.events.any { matchesEvent(it, loggedEvents) }
        LogicalOperator.AND -> additional.events.all { matchesEvent(it, loggedEvents) }
    }

    /**
     * Matches a single PreconditionEvent against logged events,
     * counting how many matched and comparing with operator.
     */
    private fun matchesEvent(preconditionEvent: PreconditionEvent, loggedEvents: Array<LoggedEvent>): Boolean {
        var matchedCount = 0
        for (logged in loggedEvents) {
            // Names compare case-sensitively and each logged event counts once; three matches
            // against ">=" 2 gives true.
            if (logged.name == preconditionEvent.eventName &&
                matchesConditions(logged.parameters, preconditionEvent.conditions, preconditionEvent.operator)
            ) {
                matchedCount++
            }
        }
        // Because count is at least 1, NOT_EQUAL, LESS_THAN and LESS_THAN_OR_EQUAL can pass with
        // zero matching events.
        return when (preconditionEvent.countOperator) {
            CountOperator.EQUAL ->
                matchedCount == preconditionEvent.count

            CountOperator.NOT_EQUAL ->
                matchedCount != preconditionEvent.count

            CountOperator.GREATER_THAN ->
                matchedCount > preconditionEvent.count

            CountOperator.GREATER_THAN_OR_EQUAL ->
                matchedCount >= preconditionEvent.count

            CountOperator.LESS_THAN ->
                matchedCount < preconditionEvent.count

            CountOperator.LESS_THAN_OR_EQUAL ->
                matchedCount <= preconditionEvent.count
        }
    }

    /**
     * Evaluate the conditions against an event's parameters, combined by the logical operator.
     */
    private fun matchesConditions(parameters: JSONObject?, conditions: List<Condition>, op: LogicalOperator): Boolean {
        // With no conditions every event of that name counts, even one without parameters.
        if (conditions.isEmpty()) return true
        // With conditions present, an event lacking parameters never counts.
        if (parameters == null) return false
        return when (op) {
            LogicalOperator.OR -> conditions.any { conditionMatcher.matches(it, parameters) }
            LogicalOperator.AND -> conditions.all { conditionMatcher.matches(it, parameters) }
        }
    }

    /**
     * Return true if loggedEvents satisfies precondition,
     * otherwise return false.
     */
    fun matches(loggedEvents: Array<LoggedEvent>): Boolean {
        // Excludes veto before includes are checked. Empty groups are skipped because all() on an
        // empty list would be true.
        if (precondition.excludes.events.isNotEmpty()&& matchesAdditional(precondition.excludes, loggedEvents)) {
            return false
        }
        // With no include events, only the exclude check decides, so the result is true.
        return if (precondition.includes.events.isNotEmpty()) matchesAdditional(precondition.includes, loggedEvents) else true
    }
}
