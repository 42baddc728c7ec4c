/*
 * Small helpers: one joins an iterable into an existing StringBuilder, and two inspect reflection
 * Types.
 */
package com.minevel.common

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Collection utils
 */

internal fun <T> Iterable<T>.joinToStringBuilder(
        stringBuilder: StringBuilder,
        separator: CharSequence = ", ",
        prefix: CharSequence = "",
        postfix: CharSequence = "",
        limit: Int = -1,
        truncated: CharSequence = "...",
        callback: ((T) -> Unit)? = null): StringBuilder {
    return this.joinTo(
            stringBuilder,
            separator,
            prefix,
            postfix,
            limit,
            truncated
    ) {
        // With a callback, each element shown is passed to it and an empty string is appended, so
        // the element's text comes only from the callback; without one, toString is used.
        return@joinTo callback?.let { callback -> callback.invoke(it); "" } ?: it.toString()
    }
}

internal fun Type.asJavaClass(): Class<Any> {
    when (this) {
        is Class<*> -> {
            return this as Class<Any>
        }
        is ParameterizedType -> {
            // For a generic type such as List<String> the raw class List is returned; wildcards,
            // type variables and other types reach the exception.
            with(rawType) {
                if (this is Class<*>) {
                    return this as Class<Any>
                }
            }
        }
    }

    throw UnsupportedOperationException("Unknown type $this")
}

internal fun Type.isPrimitiveOrString(): Boolean {
    return if (this is Class<*>) {
        // javaPrimitiveType is non-null for primitives and their wrappers, so Integer counts as
        // well as int.
        kotlin.javaPrimitiveType != null || this == String::class.java
    } else {
        false
    }
}
