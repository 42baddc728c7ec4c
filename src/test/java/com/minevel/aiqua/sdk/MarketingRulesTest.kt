/*
 * Tests for the marketing rules engine. They cover condition matching on event parameters,
 * precondition parsing and counting over logged events, and daily time windows. They also cover
 * the awaiter that races several deferred results, in-app fetches served from a TTL cache, and
 * in-app campaigns shown as badges. Helpers build the JSON that Condition, Precondition and
 * TimeWindow parse, so each case reads as data. The in-app tests go to the local data server
 * through DataStub and poll the main looper through Stub.
 */
package com.minevel.aiqua.sdk

import android.app.Activity
import android.view.ViewGroup
import androidx.core.view.children
import com.minevel.aiqua.sdk.condition.Condition
import com.minevel.aiqua.sdk.condition.ConditionMatcher
import com.minevel.aiqua.sdk.condition.precondition.Precondition
import com.minevel.aiqua.sdk.condition.precondition.PreconditionException
import com.minevel.aiqua.sdk.condition.precondition.PreconditionMatcher
import com.minevel.aiqua.sdk.coroutine.DeferredAwaiter
import com.minevel.aiqua.sdk.event.LoggedEvent
import com.minevel.aiqua.sdk.event.Result
import com.minevel.aiqua.sdk.inapp.InAppRepository
import com.minevel.aiqua.sdk.inapp.ui.BadgeContainer
import com.minevel.aiqua.sdk.schedule.TimeWindow
import com.minevel.common.CacheStorage
import com.minevel.aideal.Stub
import com.syleza.sdk.DataStub
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MarketingRulesTest {
    private val matcher = ConditionMatcher()

    /**
     * putOpt leaves value out when it is null, as an exists condition needs.
     */
    private fun condition(param: String, op: String, value: Any?) =
        Condition(JSONObject().put("param", param).put("op", op).putOpt("value", value))

    @Test
    fun conditionsCompareNumbersAndStringsByTheirOperators() {
        val params = JSONObject().put("price", 30).put("name", "Trail Shoes").put("empty", JSONObject.NULL)
        // Numbers compare by value, so an int 30 satisfies >= 30.0.
        assertTrue(matcher.matches(condition("price", ">=", 30.0), params))
        assertFalse(matcher.matches(condition("price", "<", 30), params))
        assertTrue(matcher.matches(condition("price", "!=", 31), params))
        // contains and equals match strings without regard to case. By contrast, = with a string
        // value does not match even an identical string.
        assertTrue(matcher.matches(condition("name", "contains", "shoe"), params))
        assertTrue(matcher.matches(condition("name", "equals", "trail shoes"), params))
        assertFalse(matcher.matches(condition("name", "=", "Trail Shoes"), params))
        // equals with the string "30" does not match the number 30, so types are not coerced.
        assertFalse(matcher.matches(condition("price", "equals", "30"), params))
        assertTrue(matcher.matches(condition("name", "exists", null), params))
        // A JSON null parameter counts as absent for exists, and an unknown operator such as ~
        // does not match.
        assertFalse(matcher.matches(condition("empty", "exists", null), params))
        assertFalse(matcher.matches(condition("price", "~", 30), params))
    }

    /**
     * One event rule: the event name, the required count with its comparison, and the conditions
     * joined by operator.
     */
    private fun event(name: String, count: Int, countOperator: String, vararg conditions: JSONObject, operator: String = "AND") =
        JSONObject().put("eventName", name).put("count", count).put("countOperator", countOperator)
            .put("operator", operator).put("conditions", JSONArray(conditions.toList()))

    /**
     * A precondition holds a time range in hours plus excludes and includes event lists, each
     * joined with AND.
     */
    private fun precondition(excludes: List<JSONObject>, includes: List<JSONObject>, hours: Int = 24) = JSONObject()
        .put("timeRange", JSONObject().put("unit", "hour").put("value", hours))
        .put("excludes", JSONObject().put("operator", "AND").put("events", JSONArray(excludes)))
        .put("includes", JSONObject().put("operator", "AND").put("events", JSONArray(includes)))

    @Test
    fun preconditionParsingRejectsIllegalSchemas() {
        val good = event("viewed", 1, ">=")
        // Each of these must be rejected: no events at all, more than 24 hours, a count of 0, the
        // unknown count operator =>, OR inside an event, and a missing timeRange.
        val bad = listOf(
            precondition(emptyList(), emptyList()),
            precondition(emptyList(), listOf(good), hours = 25),
            precondition(emptyList(), listOf(event("viewed", 0, ">="))),
            precondition(emptyList(), listOf(event("viewed", 1, "=>"))),
            precondition(emptyList(), listOf(event("viewed", 1, ">=", operator = "OR"))),
            precondition(emptyList(), listOf(good)).apply { remove("timeRange") },
        )
        bad.forEach {
            try {
                Precondition.parse(it)
                throw AssertionError("accepted $it")
            } catch (expected: PreconditionException) {
            }
        }
        // A valid 24-hour range converts to 24 × 60 × 60 × 1000 = 86,400,000 ms.
        assertEquals(24 * 60 * 60 * 1000L, Precondition.parse(precondition(emptyList(), listOf(good))).timeRange.toMillis())
    }

    @Test
    fun preconditionCountsMatchingEventsAndExcludesComeFirst() {
        val shoes = JSONObject().put("param", "category").put("op", "equals").put("value", "shoes")
        // The excludes need at least one refund. The includes need at least two viewed events
        // whose category equals shoes.
        val pre = Precondition.parse(precondition(listOf(event("refund", 1, ">=")), listOf(event("viewed", 2, ">=", shoes))))
        val viewed = { category: String -> LoggedEvent("viewed", 0L, JSONObject().put("category", category)) }
        val preconditionMatcher = PreconditionMatcher(pre, matcher)

        // A shoes view plus a hats view gives only one match, short of the two required.
        assertFalse(preconditionMatcher.matches(arrayOf(viewed("shoes"), viewed("hats"))))
        assertTrue(preconditionMatcher.matches(arrayOf(viewed("shoes"), viewed("shoes"))))
        // Two shoes views meet the includes, but the refund meets the excludes and fails the whole
        // check. The refund counts even with null parameters, since its rule has no conditions.
        assertFalse(preconditionMatcher.matches(arrayOf(viewed("shoes"), viewed("shoes"), LoggedEvent("refund", 0L, null as JSONObject?))))
        // With "fewer than one refund", an empty history matches.
        val never = PreconditionMatcher(Precondition.parse(precondition(emptyList(), listOf(event("refund", 1, "<")))), matcher)
        assertTrue(never.matches(emptyArray()))
    }

    /**
     * Millis for a time of day on a fixed day in UTC, so windows are checked against UTC clock
     * times.
     */
    private fun utc(time: String): Long =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse("2026-01-01 $time")!!.time

    @Test
    fun timeWindowsSpanMidnight() {
        // A start later than the end wraps past midnight: 2200 to 0200 covers 23:30 and 01:00 but
        // not noon.
        val night = TimeWindow.fromJson(JSONObject().put("start", "2200").put("end", "0200"))
        assertTrue(night.isWithin(utc("23:30:00")))
        assertTrue(night.isWithin(utc("01:00:00")))
        assertFalse(night.isWithin(utc("12:00:00")))
        val day = TimeWindow.fromJson(JSONObject().put("start", "0900").put("end", "0930"))
        // The end minute is included through its first second only: 09:30:00 is inside, 09:30:01
        // is outside.
        assertTrue(day.isWithin(utc("09:30:00")))
        assertFalse(day.isWithin(utc("09:30:01")))
    }

    @Test
    fun deferredAwaiterTakesTheFirstSuccessElseTheLastError() = runBlocking {
        // The fast success wins, and the slow one, still running, is cancelled.
        val slow = async { delay(5_000); Result.Success("cache", null) }
        val fast = async { delay(10); Result.Success("remote", 10L) }
        assertEquals("remote", (DeferredAwaiter.await(listOf(slow, fast)) as Result.Success).data)
        assertTrue(slow.isCancelled)

        // An already failed deferred is passed over in favor of a later success.
        val failed = CompletableDeferred<Result<String>>(Result.Error(IOException("offline")))
        val fallback = async { delay(50); Result.Success("cache", null) }
        assertEquals("cache", (DeferredAwaiter.await(listOf(failed, fallback)) as Result.Success).data)

        // When every deferred fails, the error returned is the last to finish, not the first.
        val first = async<Result<String>> { Result.Error(IOException("first")) }
        val last = async<Result<String>> { delay(50); Result.Error(IllegalStateException("last")) }
        assertEquals("last", (DeferredAwaiter.await(listOf(first, last)) as Result.Error).exception.message)
    }

    @Test
    fun inAppRepositoryServesItsCacheWithinTheTtlAndLoadsItAfter() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val cache = CacheStorage(app)
        val repository = InAppRepository(cache, baseUrl = DataStub.url)
        // force true always goes to the network, while force false may answer from the cache.
        // latency is set on a network result and null on a cached one.
        val fetch = { force: Boolean -> runBlocking { repository.fetchInApp("demo-org", "u1", false, false, false, force) } }

        val fresh = fetch(true) as Result.Success
        assertNotNull(fresh.latency)
        assertTrue(fresh.data.getJSONObject("inapp").getJSONArray("campaigns").length() > 0)
        assertNull((fetch(false) as Result.Success).latency)

        // The cache entry is found by its in_app_ prefix in the minevel_cache_storage preferences.
        val key = app.getSharedPreferences("minevel_cache_storage", 0).all.keys.single { it.startsWith("in_app_") }
        // Rewriting the entry with a TTL of -1 leaves it readable by loadFromCache, but a
        // non-forced fetch then fetches again and replaces it.
        cache.putJSONObject(key, JSONObject().put("stale", true), -1)
        assertTrue((repository.loadFromCache("demo-org", "u1", false, false, false) as Result.Success).data.getBoolean("stale"))
        val refetched = fetch(false) as Result.Success
        assertNotNull(refetched.latency)
        assertFalse(refetched.data.has("stale"))
        // The fresh result is cached again, so the next non-forced fetch has no latency.
        assertTrue(fetch(false).let { it is Result.Success && it.latency == null })

        // An unreachable base URL makes a forced fetch return Result.Error rather than throw.
        val offline = InAppRepository(CacheStorage(app), baseUrl = "http://localhost:9/none")
        assertTrue(offline.fetchInApp("demo-org", "u1", false, false, false, true) is Result.Error)
    }

    @Test
    fun inAppCampaignShowsOnlyForItsEventParametersAndTimes() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Times here are in seconds. Each campaign fires on a viewed event with price above 10 and
        // runs from 0 to endTime.
        val now = System.currentTimeMillis() / 1000
        val campaign = { id: Int, window: JSONObject?, endTime: Long ->
            JSONObject().put("eventName", "viewed").putOpt("timeWindow", window)
                .put("conditions", JSONArray().put(JSONObject().put("param", "price").put("op", ">").put("value", 10)))
                .put("inApp", JSONObject().put("type", 2).put("notificationId", id).put("icon", "${DataStub.url}/assets/bell.png")
                    .put("startTime", 0).put("endTime", endTime))
        }
        val hour = SimpleDateFormat("HH", Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(System.currentTimeMillis()).toInt()
        // The window starts three hours after the current UTC hour and ends an hour later. At
        // 14:xx it is 1700 to 1800, and at 22:xx the % 24 wraps it to 0100 to 0200, so campaign 1
        // is never open now.
        val elsewhere = "%02d00".format((hour + 3) % 24) to "%02d00".format((hour + 4) % 24)
        val manager = InAppManager.getInstance(app)
        manager.setCampaigns(listOf(
            campaign(1, JSONObject().put("start", elsewhere.first).put("end", elsewhere.second), now + 3600),
            campaign(2, null, now - 60),
            campaign(3, null, now + 3600),
        ))
        // Badges are added to this activity's content view.
        manager.setActivity(activity)
        val shown = { activity.findViewById<ViewGroup>(android.R.id.content)!!.children.filterIsInstance<BadgeContainer>().count() }

        // Price 5 fails the price condition, and "other" is not the event any campaign fires on.
        manager.onEvent("viewed", JSONObject().put("price", 5), emptyArray())
        manager.onEvent("other", JSONObject().put("price", 50), emptyArray())
        // The pause and looper idle let any badge work that was posted land before counting.
        Thread.sleep(200)
        Stub.await("idle") { true }
        assertEquals(0, shown())
        // Campaign 1 is outside its daily window and campaign 2 has ended.
        manager.onEvent("viewed", JSONObject().put("price", 50), emptyArray())
        // Only campaign 3 qualifies, so one badge appears. Waiting again confirms no second badge
        // follows.
        Stub.await("badge") { shown().takeIf { it > 0 } }
        Thread.sleep(200)
        Stub.await("idle") { true }
        assertEquals(1, shown())
    }
}
