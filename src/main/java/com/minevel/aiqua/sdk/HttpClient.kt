/*
 * Sends one GET or POST per call and returns whatever the given ResponseParser makes of the
 * response body. fetch and post differ only in whether request writes a JSON body; both use the
 * same timeouts, status check and disconnect.
 */
package com.minevel.aiqua.sdk

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Plain HTTP requests; a status outside 2xx throws IOException.
 */
class HttpClient {
    @Throws(IOException::class)
    fun <T> fetch(url: URL, parser: ResponseParser<T>): T = request(url, null, parser)

    @Throws(IOException::class)
    fun <T> post(url: URL, body: JSONObject, parser: ResponseParser<T>): T = request(url, body, parser)

    /**
     * A null body leaves the method at the HttpURLConnection default of GET. The parser runs while
     * the stream is still open, so it must read everything it needs before it returns.
     */
    private fun <T> request(url: URL, body: JSONObject?, parser: ResponseParser<T>): T {
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // Reading the status sends the request. For example, 204 passes, while 304 or 404
            // throws before the body is read.
            val status = connection.responseCode
            if (status !in 200..299) {
                throw IOException("HTTP $status from $url")
            }
            return connection.inputStream.use { parser.parse(it) }
        } finally {
            // disconnect runs after the parser has finished, whether the call succeeds or throws.
            connection.disconnect()
        }
    }

    private companion object {
        const val TIMEOUT_MILLIS = 10_000
    }
}
