/*
 * Turns a response stream into a JSONObject by reading only its first line; any failure surfaces
 * as an IOException.
 */
package com.minevel.aiqua.sdk

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

import org.json.JSONObject

class JsonResponseParser : ResponseParser<JSONObject> {
    @Throws(IOException::class)
    override fun parse(inputStream: InputStream): JSONObject {
        return try {
            // Only the first line is read, so a JSON body split across several lines fails to
            // parse.
            JSONObject(BufferedReader(InputStreamReader(inputStream)).readLine())
        } catch (e: Exception) {
            throw IOException("Response cannot be parsed to JSON")
        }
    }
}
