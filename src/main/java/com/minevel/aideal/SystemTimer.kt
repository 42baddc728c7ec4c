/*
 * Wall-clock source, open so a subclass can return another time.
 */
package com.minevel.aideal

/**
 * The clock that page start times and behavior timestamps are read from.
 */
open class SystemTimer {
    open fun getTimeInMillis(): Long = System.currentTimeMillis()
}
