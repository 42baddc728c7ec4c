/*
 * Parses a group of precondition events that share one logical operator. parse reads the operator,
 * then passes each array entry to PreconditionEvent.parse. It rejects the group if any event's own
 * operator differs, so conditions inside an event combine the same way the group combines its
 * events. A JSONException is rethrown as PreconditionException.
 */
package com.minevel.aiqua.sdk.condition.precondition

import org.json.JSONException
import org.json.JSONObject

/**
 * Represents a group of PreconditionEvent with a logical operator.
 */
data class AdditionalCondition(
    val events: List<PreconditionEvent>,
    val operator: LogicalOperator
) {
    companion object {
        /**
         * Create AdditionalCondition from JSON.
         */
        @Throws(PreconditionException::class)
        fun parse(jsonObject: JSONObject): AdditionalCondition {
            try {
                val op = LogicalOperator.fromSymbol(jsonObject.getString("operator"))
                // An empty events array is accepted here; Precondition.parse rejects only when
                // both groups are empty.
                val arr = jsonObject.getJSONArray("events")
                val list = ArrayList<PreconditionEvent>()
                for (i in 0 until arr.length()) {
                    val e = PreconditionEvent.parse(arr.getJSONObject(i))
                    // Ensure event's operator matches the group operator.
                    if (e.operator != op) {
                        throw PreconditionException("Illegal precondition event operator: ${e.operator}")
                    }
                    list.add(e)
                }
                return AdditionalCondition(list, op)
            } catch (e: JSONException) {
                throw PreconditionException(e)
            }
        }
    }
}
