/*
 * Receives a call's Result, success or error, through one callback.
 */
package com.minevel.aiqua.sdk

import com.minevel.aiqua.sdk.event.Result

fun interface ResultCallback<T> {
    fun onResult(result: Result<T>)
}
