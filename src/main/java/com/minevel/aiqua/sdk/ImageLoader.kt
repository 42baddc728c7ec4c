/*
 * Caches each image under the SHA-256 hex of its URL, so a URL is downloaded at most once while
 * the file stays, and always decodes the image from disk.
 */
package com.minevel.aiqua.sdk

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.IOException
import java.net.URL

/** Images the SDK shows, downloaded once into a folder of the app's cache directory. */
object ImageLoader {
    /** The bitmap at [url], or null when it can't be downloaded or decoded. */
    @JvmStatic
    fun loadBitmap(context: Context, url: String, folder: String): Bitmap? {
        val file = File(File(context.cacheDir, folder).apply { mkdirs() }, Utility.sha256hash(url))
        if (!file.exists()) {
            try {
                HttpClient().fetch(URL(url)) { input -> file.outputStream().use { input.copyTo(it) } }
            } catch (e: IOException) {
                // Deleting the partial file keeps a failed download from being taken as cached on
                // the next call.
                file.delete()
                Logger.log(e, "ImageLoader", "Cannot download $url")
                return null
            }
        }
        // decodeFile returns null for a file it cannot decode, and callers get that null as is.
        return BitmapFactory.decodeFile(file.path)
    }
}
