package com.minevel.aiqua.sdk.event

/**
 * Declared "out" so that Error, typed Nothing, is assignable to any Result2<R>.
 */
sealed class Result2<out R> {
    data class Success<out T>(val data: T, val latency: Long?) : Result2<T>()
    data class Error(val exception: Exception) : Result2<Nothing>()
}
