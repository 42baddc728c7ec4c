package com.minevel.aiqua.sdk.schedule

import org.json.JSONException
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.jvm.Throws

/**
 * A time range that starts and ends on given hour/min/sec of day, cyclically.
 * For example,
 * a "TimeWindow(0, 1000)" covers the period from midnight 00:00:00 to 00:10:00, every day.
 * a TimeWindow(10000, 10100) covers period from 01:00:00 to 01:01:00, every day.
 */
internal class TimeWindow(
  private val startTime: Int,
  private val endTime: Int
) {
  /**
   * A zero-padded "0930" becomes 93000, so a window from "0900" to "0930" (90000..93000) includes
   * 09:30:00 but not 09:30:01.
   */
  companion object {
    /**
     * Parses the given time string and returns it as Int in time-of-day format.
     * The string should be of length 4, with format hhmm (e.g., 0000, 0400, 2359).
     * For example: "1230" will be parsed as 123000, and this represents the time 12:30:00.
     */
    @Throws(ScheduleException::class)
    private fun parseTime(s: String): Int {
      try {
        if (s.length != 4) {
          throw ScheduleException("Unexpected length: ${s.length}")
        }

        // Both parts come from the same integer: "2359" gives h=23 and m=59.
        val h = s.toInt() / 100
        val m = s.toInt() % 100
        if (h < 0 || h >= 24) {
          throw ScheduleException("Out of range: hour=$h")
        }
        if (m < 0 || m >= 60) {
          throw ScheduleException("Out of range: minute=$m")
        }
        return h * 10000 + m * 100
      } catch (e: NumberFormatException) {
        // Callers only need to handle ScheduleException; number and JSON failures are wrapped.
        throw ScheduleException(e)
      }
    }

    /**
     * Parses the given JSON object and returns an equivalent TimeWindow object.
     * The JSON object should be of following format.
     * {
     *   "start": "1020", // 2-digit hour followed by two-digit minute, in 24-hr format.
     *   "end": "2130"      // 2-digit hour followed by two-digit minute, in 24-hr format.
     * }
     * @throws ScheduleException if the given JSON object is invalid.
     */
    @Throws(ScheduleException::class)
    @JvmStatic
    fun fromJson(json: JSONObject): TimeWindow {
      try {
        val start = parseTime(json.getString("start"))
        val end = parseTime(json.getString("end"))
        return TimeWindow(start, end)
      } catch (e: JSONException) {
        throw ScheduleException(e)
      }
    }
  }

  /**
   * Returns true if the UTC time of day of the given unix time (ms) falls within the window
   * (including the edges), false otherwise.
   */
  fun isWithin(time: Long): Boolean {
    // Each call creates its own SimpleDateFormat, so instances never share formatter state.
    val calendar = Date(time)
    val sdf = SimpleDateFormat("HHmmss", Locale.ENGLISH)
    sdf.timeZone = TimeZone.getTimeZone("UTC")
    // Formatting in UTC as HHmmss and parsing drops leading zeros: 01:05:30 becomes 10530, the
    // same form as startTime.
    val nowInTimeOfDayFormat = sdf.format(calendar).toInt()
    // When start is after end the window spans midnight. With start 220000 and end 20000, 23:30:00
    // and 01:00:00 match, 12:00:00 does not.
    return if (startTime <= endTime) {
      nowInTimeOfDayFormat in startTime..endTime
    } else {
      nowInTimeOfDayFormat >= startTime || nowInTimeOfDayFormat <= endTime
    }
  }
}
