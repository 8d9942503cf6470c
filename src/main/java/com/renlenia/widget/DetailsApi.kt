/*
 * Loads a week of restriction details, either from the server's week endpoint or, when
 * ApiConfig.USE_LOCAL_DEMO_DATA is set, from the bundled demo_data.json asset. Both paths build a
 * WeekInfo holding WeekDay entries. get performs a blocking HTTP GET and parses the body as a
 * JSONObject, so fetchWeek blocks its caller and has to run off the main thread. Network, status
 * and envelope failures reach the caller as IOException; malformed JSON surfaces as a JSON
 * exception.
 */
package com.renlenia.widget

import android.content.Context
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.time.LocalDate

object DetailsApi {

    private const val TIMEOUT_MS = 8000
    /**
     * Indexed by DayOfWeek.value - 1, so Monday (value 1) maps to index 0.
     */
    private val WEEKDAY_CN = arrayOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")

    /** JSON 中为 null 或缺失时返回空串 */
    private fun JSONObject.stringOrEmpty(name: String): String =
        if (isNull(name)) "" else optString(name, "")

    fun fetchWeek(ctx: Context, base: LocalDate): WeekInfo {
        if (ApiConfig.USE_LOCAL_DEMO_DATA) return localDemoWeek(ctx, base)

        val url = "${ApiConfig.BASE_URL}${ApiConfig.PATH}/week?date=$base"
        val root = get(url)
        // The envelope needs code 0; a missing code reads as -1 and fails, and a null or absent
        // message falls back to "请求失败".
        if (root.optInt("code", -1) != 0) {
            val msg = if (!root.isNull("message")) root.optString("message", "请求失败") else "请求失败"
            throw IOException(msg)
        }
        val arr = root.optJSONArray("data")

        val days = mutableListOf<WeekDay>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                // getJSONObject throws if an element is not an object, which aborts the whole
                // week.
                val obj = arr.getJSONObject(i)
                val nums = mutableListOf<String>()
                obj.optJSONArray("numbers")?.let { na ->
                    for (k in 0 until na.length()) {
                        val n = na.optString(k).trim()
                        // Unlike DayRestriction.fromJson, a literal "null" string is kept here as
                        // a number.
                        if (n.isNotEmpty()) nums.add(n)
                    }
                }
                days.add(
                    WeekDay(
                        obj.stringOrEmpty("date"),
                        obj.stringOrEmpty("weekday_cn"),
                        obj.optBoolean("configured", false),
                        obj.optBoolean("restricted", false),
                        nums,
                        obj.stringOrEmpty("display")
                    )
                )
            }
        }

        return WeekInfo(
            root.stringOrEmpty("week_start"),
            root.stringOrEmpty("week_end"),
            root.stringOrEmpty("time_range"),
            root.stringOrEmpty("area_desc"),
            days
        )
    }

    private fun localDemoWeek(ctx: Context, base: LocalDate): WeekInfo {
        // Blocks the calling thread for 250 ms before reading the asset.
        Thread.sleep(250)

        val json = ctx.assets.open("demo_data.json").bufferedReader().use { it.readText() }
        val daysObj = JSONObject(json).getJSONObject("days")

        // The window runs from three days before base to three days after, so a Thursday base
        // gives Monday through Sunday.
        val start = base.minusDays(3)
        val days = (0 until 7).map { i ->
            val d = start.plusDays(i.toLong())
            val key = d.toString()
            val wd = WEEKDAY_CN[d.dayOfWeek.value - 1]
            // Dates missing from the asset are reported as not configured, unrestricted, with no
            // numbers and empty display text.
            if (daysObj.has(key)) {
                val o = daysObj.getJSONObject(key)
                val nums = mutableListOf<String>()
                o.optJSONArray("numbers")?.let { na ->
                    for (k in 0 until na.length()) {
                        val n = na.optString(k).trim()
                        if (n.isNotEmpty()) nums.add(n)
                    }
                }
                WeekDay(
                    key,
                    wd,
                    true,
                    o.optBoolean("restricted", false),
                    nums,
                    o.stringOrEmpty("display")
                )
            } else {
                WeekDay(
                    key,
                    wd,
                    false,
                    false,
                    emptyList(),
                    ""
                )
            }
        }
        // The time range and area text are fixed for the demo data.
        return WeekInfo(
            start.toString(),
            start.plusDays(6).toString(),
            "07:00-20:00",
            "北京市五环路以内道路（不含五环路）",
            days
        )
    }

    private fun get(url: String): JSONObject {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.requestMethod = "GET"
            conn.connect()
            val code = conn.responseCode
            // Any status other than 200, including other 2xx codes, throws; the finally block
            // disconnects on every path.
            if (code != 200) throw IOException("HTTP $code")
            val text = conn.inputStream.bufferedReader(Charset.forName("UTF-8")).use { it.readText() }
            return JSONObject(text)
        } finally {
            conn.disconnect()
        }
    }
}
