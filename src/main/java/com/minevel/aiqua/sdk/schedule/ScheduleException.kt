/*
 * Signals schedule parse failures, wrapping either a message or a cause.
 */
package com.minevel.aiqua.sdk.schedule

internal class ScheduleException : Exception {
  constructor(msg: String) : super(msg)
  constructor(t: Throwable) : super(t)
}
