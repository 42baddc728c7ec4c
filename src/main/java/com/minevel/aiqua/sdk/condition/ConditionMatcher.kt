/*
 * Decides whether one Condition holds for a JSON parameter map. matches reads the named parameter
 * and turns any JSON number on either side into a Double. It then picks a numeric or a
 * case-insensitive string comparison from the runtime types of both values. EXISTS is checked
 * first and ignores the value. A null operator, mismatched types, or an operator the chosen type
 * does not support all log at debug level and yield false rather than throwing.
 */
package com.minevel.aiqua.sdk.condition

import com.minevel.aiqua.sdk.LogLevel
import com.minevel.aiqua.sdk.Logger
import org.json.JSONObject

/**
 * Matcher for evaluating Conditions against a JSONObject parameter map.
 * Supports comparison of Double and String types.
 */
class ConditionMatcher {

    // Normalize all JSON numbers into Double for uniform comparison.
    private fun normalize(o: Any?): Any? = if (o is Number) o.toDouble() else o

    // Compare two Double values according to operator.
    private fun compareDoubles(
        op: ConditionOperator,
        expected: Double,
        actual: Double
    ): Boolean = when (op) {
        ConditionOperator.GREATER_THAN -> actual > expected
        ConditionOperator.GREATER_THAN_OR_EQUALS -> actual >= expected
        ConditionOperator.LESSER_THAN -> actual < expected
        ConditionOperator.LESSER_THAN_OR_EQUALS -> actual <= expected
        // After normalize, an Int 5 and a Double 5.0 from JSON both compare as 5.0, so they are
        // equal here.
        ConditionOperator.EQUAL_SIGN -> actual == expected
        ConditionOperator.NOT_EQUAL -> actual != expected
        else -> {
            Logger.log(LogLevel.DEBUG, "ConditionMatcher", "Unsupported operator for Double.")
            false
        }
    }

    // Compare two String values according to operator.
    private fun compareStrings(
        op: ConditionOperator,
        expected: String,
        actual: String
    ): Boolean {
        // contains ignores case, so expected "ab" matches actual "xABy".
        val contain = actual.contains(expected, true)
        val equal  = expected.equals(actual, ignoreCase = true)
        return when (op) {
            ConditionOperator.CONTAINS -> contain
            // Only "equals" compares strings; "=" reaches compareDoubles alone, so "=" between two
            // strings returns false.
            ConditionOperator.EQUALS -> equal
            else -> {
                Logger.log(LogLevel.DEBUG, "ConditionMatcher", "Unsupported operator for String.")
                false
            }
        }
    }

    // Evaluate the condition against the given parameters.
    fun matches(condition: Condition, parameter: JSONObject): Boolean {
        val param = condition.param
        val op = condition.operator
        // Stays false when the operator is null, so an unparsed op never matches.
        var result = false

        if (op != null) {
            if (op == ConditionOperator.EXISTS) {
                // isNull is true for a missing key or a JSON null, so EXISTS passes only for a
                // present, non-null value.
                return !parameter.isNull(param)
            }

            val exp = condition.value?.let { normalize(it) }
            val act = normalize(parameter.opt(param))

            when {
                // A Long parameter 3 against an Int value 2 under ">" becomes 3.0 > 2.0, which is
                // true; a string "3" against the number 2 falls to the else branch.
                exp is Double && act is Double ->
                    result = compareDoubles(op, exp, act)
                exp is String && act is String ->
                    result = compareStrings(op, exp, act)
                else -> Logger.log(
                    LogLevel.DEBUG,
                    "ConditionOperator",
                    "Value types are mismatched or value is null: expected='$exp', actual='$act'"
                )
            }
        }

        return result
    }
}
