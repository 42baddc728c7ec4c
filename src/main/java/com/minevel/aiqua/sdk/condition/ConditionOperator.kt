/*
 * Maps JSON operator text to entries by exact, case-sensitive symbol match. fromSymbol logs at
 * debug level and returns null for unknown text, and ConditionMatcher treats a null operator as
 * never matching.
 */
package com.minevel.aiqua.sdk.condition

import com.minevel.aiqua.sdk.LogLevel
import com.minevel.aiqua.sdk.Logger

/**
 * Represents comparison operators for conditions.
 */
enum class ConditionOperator(val symbol: String) {
    EQUALS("equals"),
    EQUAL_SIGN("="),
    NOT_EQUAL("!="),
    CONTAINS("contains"),
    GREATER_THAN(">"),
    GREATER_THAN_OR_EQUALS(">="),
    LESSER_THAN("<"),
    LESSER_THAN_OR_EQUALS("<="),
    EXISTS("exists"),
    ;

    companion object {
        /**
         * Parse an operator symbol to ConditionOperator.
         */
        fun fromSymbol(raw: String): ConditionOperator? {
            // "equals" and "=" are separate entries: ConditionMatcher uses the first for strings
            // and the second for numbers.
            val result = entries.firstOrNull { it.symbol == raw }
            if (result == null) {
                Logger.log(
                    LogLevel.DEBUG,
                    "ConditionOperator",
                    "Unsupported operator: '$raw'."
                )
            }
            return result
        }
    }
}
