package com.minevel.aiqua.sdk.condition.precondition

/**
 * Exception thrown on invalid or illegal precondition schemas.
 */
class PreconditionException : Exception {
    constructor(msg: String) : super(msg)
    /**
     * Wraps parse failures such as JSONException, keeping them as the cause.
     */
    constructor(t: Throwable) : super(t)
}
