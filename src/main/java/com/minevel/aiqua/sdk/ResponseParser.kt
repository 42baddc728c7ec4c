/*
 * Declared as a fun interface, so callers such as ImageLoader can pass a lambda as the parser.
 */
package com.minevel.aiqua.sdk

import java.io.IOException
import java.io.InputStream

/** Reads a server response body. */
fun interface ResponseParser<T> {
    @Throws(IOException::class)
    fun parse(inputStream: InputStream): T
}
