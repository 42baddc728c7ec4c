/*
 * Open base exception that can only be built from a message.
 */
package com.minevel.common

open class MinevelException : Exception {
    constructor(message: String) : super(message)
}
