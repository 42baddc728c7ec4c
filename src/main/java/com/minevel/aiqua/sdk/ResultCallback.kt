package com.minevel.aiqua.sdk

import com.minevel.aiqua.sdk.event.Result2

fun interface ResultCallback<T> {
    fun onResult(result: Result2<T>)
}
