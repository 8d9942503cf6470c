/*
 * Unit checks of how responses become day lists and how day titles are chosen. They run under
 * Robolectric for org.json and an application context. They fix Repository.parseResponse's errors
 * and date skipping. They check DetailsApi and Repository against a throwaway HttpServer that
 * answers a nonzero code. They also fix the title order of DayRestriction and WeekDay.
 */
package com.renlenia.widget

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The parsing and title rules that the fetch jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * A fixed date keeps the results independent of the clock.
     */
    private val day = LocalDate.of(2026, 3, 5)

    @Test fun parseResponseRefusesNonzeroCodeAndMissingDataAndSkipsBadDates() {
        // A nonzero code throws, with the server message after a 业务错误: prefix.
        assertEquals("业务错误: 维护中",
            assertThrows(IOException::class.java) { Repository.parseResponse("""{"code":3,"message":"维护中"}""") }.message)
        assertEquals("响应缺少 data 字段",
            assertThrows(IOException::class.java) { Repository.parseResponse("""{"code":0}""") }.message)
        // 昨天 is not an ISO date, so that entry is dropped and only 2026-03-05 remains.
        val days = Repository.parseResponse(
            """{"code":0,"data":[{"date":"昨天","restricted":true},{"date":"2026-03-05","restricted":true,"numbers":["4","9"]}]}"""
        )
        assertEquals(listOf(day), days.map { it.date })
    }

    @Test fun detailsApiRefusesNonzeroCodeAndRepositoryGivesNull() {
        // Port 0 picks a free port; every path answers status 200 with code 5, so the failure
        // comes from the body, not the status.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val body = """{"code":5,"message":"维护中"}""".toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        // Points the app at this server; cleared in finally so later tests are not affected.
        System.setProperty("widget.api.base", "http://127.0.0.1:${server.address.port}")
        try {
            val ctx = RuntimeEnvironment.getApplication()
            assertEquals("维护中", assertThrows(IOException::class.java) { DetailsApi.fetchWeek(ctx, day) }.message)
            // The same failure reaches Repository.fetchWeek as null instead of an exception.
            assertNull(Repository.fetchWeek(ctx))
        } finally {
            System.clearProperty("widget.api.base")
            server.stop(0)
        }
    }

    @Test fun dayTitleTreatsNullDisplayAsAbsentAndRestrictedWithoutNumbersAsRestricted() {
        fun title(json: String) = DayRestriction.fromJson(day, JSONObject(json)).titleText()
        // Null entries in numbers are dropped and a JSON null display is treated as absent, giving
        // "4 9".
        assertEquals("4 9", title("""{"restricted":true,"numbers":["4",null,"9"],"display":null}"""))
        // The string "null" also counts as absent, so unrestricted gives 不限行.
        assertEquals("不限行", title("""{"restricted":false,"display":"null"}"""))
        // Restricted with no numbers falls back to 限行.
        assertEquals("限行", title("""{"restricted":true,"numbers":[]}"""))
        // A real display overrides the numbers.
        assertEquals("元旦不限行", title("""{"restricted":true,"numbers":["1"],"display":"元旦不限行"}"""))
        // Trimmed and case-insensitive: " NULL " is absent as well.
        assertNull(DayRestriction.fromJson(day, JSONObject("""{"display":" NULL "}""")).display)
    }

    @Test fun weekDayTitleOrderIsMissingThenDisplayThenState() {
        // A false third argument gives 数据缺失 whatever else is set; when it is true, a nonempty last
        // argument wins, and otherwise the fourth argument picks 不限行 or the numbers joined by a
        // space.
        assertEquals("数据缺失", WeekDay("", "", false, true, listOf("1"), "元旦").titleText())
        assertEquals("元旦", WeekDay("", "", true, true, listOf("1"), "元旦").titleText())
        assertEquals("不限行", WeekDay("", "", true, false, listOf("1"), "").titleText())
        assertEquals("1 6", WeekDay("", "", true, true, listOf("1", "6"), "").titleText())
    }
}
