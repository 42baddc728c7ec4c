package com.minevel.aiqua.sdk.condition.precondition

/**
 * Operator used to evaluate event counts in preconditions.
 */
enum class CountOperator(val symbol: String) {
    EQUAL("="),
    NOT_EQUAL("!="),
    GREATER_THAN(">"),
    GREATER_THAN_OR_EQUAL(">="),
    LESS_THAN("<"),
    LESS_THAN_OR_EQUAL("<="),
    ;

    /**
     * Unlike ConditionOperator, an unknown symbol throws instead of returning null.
     */
    companion object {
        /**
         * Parse a countOperator symbol.
         */
        fun fromSymbol(raw: String): CountOperator =
            entries.firstOrNull { it.symbol == raw }
                ?: throw PreconditionException("Illegal count operator: $raw")
    }
}
