package com.minevel.aideal.ext

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.util.LruCache
import android.widget.ImageView
import com.android.volley.VolleyError
import com.android.volley.toolbox.ImageLoader
import com.minevel.aideal.RequestManager

// In-memory bitmap cache shared by all image loads
private val lruCache: LruCache<String, Bitmap> by lazy {
    createLruCache()
}

// An eighth of the heap, counted in kilobytes
private fun createLruCache(): LruCache<String, Bitmap> =
    object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }

// [defaultImageId] will be replaced after load image complete
// [errorImageId] will be used while image load failed
internal fun ImageView.loadImageByUrl(
    url: String,
    defaultImageId: Int = 0,
    errorImageId: Int = 0
) {
    // Zero means no placeholder; the view keeps whatever image it already shows.
    if (defaultImageId != 0) {
        setImageResource(defaultImageId)
    }
    // A new loader is built per call, but all loaders share lruCache, so a repeated url is served
    // from memory.
    val imageLoader =
        ImageLoader(
            RequestManager.getInstance(context).requestQueue,
            object : ImageLoader.ImageCache {
                override fun getBitmap(url: String): Bitmap? {
                    // A null miss lets the loader fetch the url through the shared request queue.
                    return lruCache[url]
                }

                override fun putBitmap(
                    url: String,
                    bitmap: Bitmap
                ) {
                    lruCache.put(url, bitmap)
                }
            }
        )
    imageLoader.get(
        url,
        object : ImageLoader.ImageListener {
            override fun onResponse(
                response: ImageLoader.ImageContainer?,
                isImmediate: Boolean
            ) {
                // An immediate response without a bitmap must not clear the default image
                response?.bitmap?.let {
                    setImageBitmap(it)
                }
            }

            override fun onErrorResponse(error: VolleyError?) {
                Log.e("loadImageError", error?.message.toString())
                // With zero, a failed load leaves the placeholder or the previous image in place.
                if (errorImageId != 0) {
                    setImageResource(errorImageId)
                }
            }
        }
    )
}
