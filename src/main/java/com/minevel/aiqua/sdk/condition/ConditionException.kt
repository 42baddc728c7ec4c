/*
 * Exception subclass that carries only a message string.
 */
package com.minevel.aiqua.sdk.condition

class ConditionException(msg: String) : Exception(msg)
