/*
 * Holds a positive duration in minutes or hours and converts it to milliseconds. The parser reads
 * "unit" and "value" from a JSON object, rejects non-positive values and ranges over 24 hours, and
 * rethrows JSON errors as PreconditionException.
 */
package com.minevel.aiqua.sdk.condition.precondition

import org.json.JSONException
import org.json.JSONObject

data class TimeRange(
    val unit: TimeUnit,
    val value: Int
) {
    fun toMillis(): Long {
        val minute = when (unit) {
            TimeUnit.MINUTE -> value
            TimeUnit.HOUR -> value * 60
        }
        // The product is computed in Int and widened afterwards, e.g. HOUR 2 gives 120 minutes and
        // then 7,200,000 ms. Parse's 24-hour cap keeps this at 86,400,000 or less.
        return (minute * 60 * 1000).toLong()
    }

    companion object TimeRangeParser {
        @Throws(PreconditionException::class)
        fun parse(jsonObject: JSONObject): TimeRange {
            try {
                val timeUnit = TimeUnit.parse(jsonObject.getString("unit"))
                val timeUnitValue = jsonObject.getInt("value")

                if (timeUnitValue <= 0) {
                    throw PreconditionException("Illegal time range value: $timeUnitValue")
                }

                // Exactly 1440 minutes or 24 hours passes, while 1441 minutes fails.
                if ((timeUnit == TimeUnit.MINUTE && timeUnitValue > 24 * 60)
                    || (timeUnit == TimeUnit.HOUR && timeUnitValue > 24)
                ) {
                    throw PreconditionException("Time range should be less than 24 hours")
                }

                return TimeRange(timeUnit, timeUnitValue)
            } catch (e: JSONException) {
                // Covers a missing or mistyped "unit" or "value".
                throw PreconditionException(e)
            }
        }
    }
}
