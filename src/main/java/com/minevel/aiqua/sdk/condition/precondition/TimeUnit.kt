/*
 * Maps a label to a constant by exact, case-sensitive match and throws PreconditionException for
 * unknown text.
 */
package com.minevel.aiqua.sdk.condition.precondition

enum class TimeUnit(val label: String) {
    MINUTE("minute"),
    HOUR("hour");

    companion object TimeUnitParser {
        @Throws(PreconditionException::class)
        fun parse(raw: String): TimeUnit = values().find { it.label == raw }
            ?: throw PreconditionException("Illegal time range unit: $raw")
    }
}
