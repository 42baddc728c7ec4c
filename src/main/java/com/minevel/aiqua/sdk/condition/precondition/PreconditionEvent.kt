/*
 * Parses one event rule: the event name to count, a required count compared through countOperator,
 * and parameter conditions combined by operator. parse throws PreconditionException for a bad
 * name, a non-positive count, an unknown operator symbol or malformed JSON.
 */
package com.minevel.aiqua.sdk.condition.precondition

import com.minevel.aiqua.sdk.condition.Condition
import org.json.JSONException
import org.json.JSONObject

/**
 * Represents an event-based precondition with counting logic
 * and parameter conditions combined by a logical operator.
 */
data class PreconditionEvent(
    val conditions: List<Condition>,
    val count: Int,
    val countOperator: CountOperator,
    val eventName: String,
    val operator: LogicalOperator
) {
    companion object {
        /**
         * Create PreconditionEvent from JSON.
         */
        @Throws(PreconditionException::class)
        fun parse(jsonObject: JSONObject): PreconditionEvent {
            try {
                val op = LogicalOperator.fromSymbol(jsonObject.getString("operator"))
                val event = jsonObject.getString("eventName")
                // The literal text "null" is rejected as well as an empty name.
                if (event.isEmpty() || event == "null") {
                    throw PreconditionException("Illegal event name")
                }
                val count = jsonObject.getInt("count")
                // Because count is at least 1, "<" with count 1 matches only zero occurrences.
                if (count <= 0) {
                    throw PreconditionException("Illegal count: $count")
                }
                val cntOp = CountOperator.fromSymbol(jsonObject.getString("countOperator"))
                val arr = jsonObject.getJSONArray("conditions")
                val conds = ArrayList<Condition>()
                for (i in 0 until arr.length()) {
                    // Conditions are not validated here; an unknown op gives a Condition that
                    // ConditionMatcher never matches.
                    conds.add(Condition(arr.getJSONObject(i)))
                }
                return PreconditionEvent(conds, count, cntOp, event, op)
            } catch (e: JSONException) {
                throw PreconditionException(e)
            }
        }
    }
}
