/*
 * Converts strings to and from Base64 through their UTF-8 bytes, and escapes strings for use
 * inside JavaScript literals.
 */
package com.minevel.aideal.ext

import java.util.Base64

internal fun String.encodeToBase64(): String {
    // For example, "hi" encodes to "aGk=".
    return Base64.getEncoder().encodeToString(this.toByteArray())
}

internal fun String.decodeFromBase64(): String {
    // Input that is not valid Base64 throws IllegalArgumentException.
    return String(Base64.getDecoder().decode(this))
}

/**
 * Only quotes, backslash, newline and carriage return are escaped.
 */
internal fun String.escapeForJavascript(): String {
    var result = ""
    this.forEach {
        // Both quote kinds are escaped, so a'b becomes a\'b.
        when (it) {
            '"' -> result += "\\\""
            '\\' -> result += "\\\\"
            '\n' -> result += "\\n"
            '\r' -> result += "\\r"
            '\'' -> result += "\\\'"
            else -> result += it
        }
    }
    return result
}
