/*
 * The outcome of a call: Success carries the data and an optional latency, and Error carries the
 * exception.
 */
package com.minevel.aiqua.sdk.event

/**
 * Declared "out" so that Error, typed Nothing, is assignable to any Result<R>.
 */
sealed class Result<out R> {
    data class Success<out T>(val data: T, val latency: Long?) : Result<T>()
    data class Error(val exception: Exception) : Result<Nothing>()
}
