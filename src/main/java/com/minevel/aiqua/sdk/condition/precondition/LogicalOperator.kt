package com.minevel.aiqua.sdk.condition.precondition

/**
 * Logical operator used for combining multiple conditions.
 */
enum class LogicalOperator(val symbol: String) {
    /**
     * Symbols are matched case-sensitively, so "and" or "or" is rejected.
     */
    AND("AND"),
    OR("OR");

    companion object {
        /**
         * Parse an operator symbol to LogicalOperator. Throws if illegal.
         */
        fun fromSymbol(raw: String): LogicalOperator =
            entries.firstOrNull { it.symbol == raw }
                ?: throw PreconditionException("Illegal operator: $raw")
    }
}
