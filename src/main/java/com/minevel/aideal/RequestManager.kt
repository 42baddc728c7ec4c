/*
 * Holds one Volley request queue for the whole process, created on the first getInstance call and
 * shared by every caller.
 */
package com.minevel.aideal

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

class RequestManager constructor(val requestQueue: RequestQueue) {
    companion object {
        @Volatile
        private var INSTANCE: RequestManager? = null
        fun getInstance(context: Context) =
            INSTANCE ?: synchronized(this) {
                // Built from the application context so the queue does not hold on to a single
                // activity. The second null check stops two racing threads from each creating a
                // queue.
                INSTANCE ?: RequestManager(Volley.newRequestQueue(context.applicationContext)).also { INSTANCE = it }
            }
    }

    fun <T> add(req: Request<T>) {
        requestQueue.add(req)
    }

    // Starts the RequestQueue
    internal fun start() {
        requestQueue.start()
    }
}
