/*
 * Parses a campaign precondition from three required JSON objects: a time range, an excludes group
 * and an includes group. One empty group is allowed, but at least one group must have events. JSON
 * errors are rethrown as PreconditionException.
 */
package com.minevel.aiqua.sdk.condition.precondition

import kotlin.jvm.JvmStatic
import org.json.JSONException
import org.json.JSONObject

/**
 * Model representing a campaign precondition with time range, excludes, and includes.
 */
data class Precondition(
    val timeRange: TimeRange,
    val excludes: AdditionalCondition,
    val includes: AdditionalCondition
) {
    companion object {
        /**
         * Parse Precondition from JSON.
         */
        @Throws(PreconditionException::class)
        @JvmStatic
        fun parse(jsonObject: JSONObject): Precondition {
            try {
                val tr = TimeRange.parse(jsonObject.getJSONObject("timeRange"))
                val ex = AdditionalCondition.parse(jsonObject.getJSONObject("excludes"))
                val inc = AdditionalCondition.parse(jsonObject.getJSONObject("includes"))
                // PreconditionMatcher skips an empty group, so with both groups empty every list
                // of logged events would match.
                if(ex.events.isEmpty() && inc.events.isEmpty()){
                    throw PreconditionException("Excludes and includes events are empty")
                }
                return Precondition(tr, ex, inc)
            } catch (e: JSONException) {
                throw PreconditionException(e)
            }
        }
    }
}
