/*
 * Keeps the widget's state in one private SharedPreferences file and fetches per-day restriction
 * data. savePayload turns the day list into one JSON string stored under a single key. loadPayload
 * turns that string back into a map keyed by ISO date, and returns null when the string is missing
 * or unreadable. fetchThreeDays either reads a bundled demo asset or runs an HTTP GET and hands
 * the body to parseResponse. The error, refreshing and size-class values are separate keys in the
 * same file, each written with apply().
 */
package com.renlenia.widget

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

object Repository {

    private const val PREFS = "restriction_widget"
    private const val KEY_PAYLOAD = "payload"          // {baseDate:"yyyy-MM-dd", savedAt, days:[{date, restricted, numbers, display}]}
    private const val KEY_ERROR = "last_error"
    private const val KEY_ERROR_AT = "last_error_at"
    private const val KEY_REFRESHING = "refreshing"
    private const val KEY_SIZE_CLASS = "size_class"

    val ZONE: ZoneId = ZoneId.of("Asia/Shanghai")
    private val dateFmt = DateTimeFormatter.ISO_LOCAL_DATE

    const val SIZE_SMALL = 0
    const val SIZE_DEFAULT = 1
    const val SIZE_WIDE = 2
    // 极窄的格子。sizeClass() 会把旧值 2 映射到 1。
    const val SIZE_TINY = 3

    fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Uses the fixed ZONE rather than the device's default zone, so the date does not change when
     * the user changes the device time zone.
     */
    fun today(): LocalDate = LocalDate.now(ZONE)

    /**
     * Replaces the whole stored payload in one write; a null display is stored as an empty string.
     */
    fun savePayload(ctx: Context, base: LocalDate, days: List<DayRestriction>) {
        val obj = JSONObject().apply {
            put("baseDate", base.toString())
            put("savedAt", System.currentTimeMillis())
            val arr = JSONArray()
            days.forEach { d ->
                arr.put(JSONObject().apply {
                    put("date", d.date.toString())
                    put("restricted", d.restricted)
                    put("numbers", JSONArray(d.numbers))
                    put("display", d.display ?: "")
                })
            }
            put("days", arr)
        }
        // apply() writes to disk in the background, but later reads through the same
        // SharedPreferences see the new value at once.
        prefs(ctx).edit().putString(KEY_PAYLOAD, obj.toString()).apply()
    }

    fun loadPayload(ctx: Context): CachePayload? {
        val raw = prefs(ctx).getString(KEY_PAYLOAD, null) ?: return null
        return try {
            val obj = JSONObject(raw)
            val base = LocalDate.parse(obj.getString("baseDate"))
            // A payload without savedAt loads with 0 instead of failing.
            val savedAt = obj.optLong("savedAt", 0L)
            val arr = obj.getJSONArray("days")
            val map = HashMap<String, DayRestriction>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val d = LocalDate.parse(o.getString("date"))
                // Entries are keyed by d.toString(), so when the array has the same date twice,
                // the later entry wins.
                map[d.toString()] = DayRestriction.fromJson(d, o)
            }
            CachePayload(base, savedAt, map)
        } catch (_: Exception) {
            null
        }
    }

    fun setError(ctx: Context, msg: String?) {
        val e = prefs(ctx).edit()
        // Passing null clears the message and its timestamp together; a message is stored with the
        // current time.
        if (msg == null) {
            e.remove(KEY_ERROR); e.remove(KEY_ERROR_AT)
        } else {
            e.putString(KEY_ERROR, msg); e.putLong(KEY_ERROR_AT, System.currentTimeMillis())
        }
        e.apply()
    }

    fun lastError(ctx: Context): String? = prefs(ctx).getString(KEY_ERROR, null)

    fun setRefreshing(ctx: Context, value: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_REFRESHING, value).apply()
    }

    fun isRefreshing(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_REFRESHING, false)

    fun setSizeClass(ctx: Context, cls: Int) {
        prefs(ctx).edit().putInt(KEY_SIZE_CLASS, cls).apply()
    }

    /**
     * Returns SIZE_SMALL when nothing has been stored yet; any stored value other than 2 comes
     * back unchanged.
     */
    fun sizeClass(ctx: Context): Int {
        // 旧值 2 统一归到 default。
        val v = prefs(ctx).getInt(KEY_SIZE_CLASS, SIZE_SMALL)
        return if (v == SIZE_WIDE) SIZE_DEFAULT else v
    }


    // ===== 拉取 =====

    /** 拉取后端 /api/v1/restrictions?date=base，解析返回的各天限行数据。 */
    fun fetchThreeDays(ctx: Context, base: LocalDate): List<DayRestriction> {
        // The demo switch returns before any connection is opened.
        if (ApiConfig.USE_LOCAL_DEMO_DATA) return localDemoDays(ctx, base)
        // The date goes into the query as yyyy-MM-dd.
        val url = URL("${ApiConfig.BASE_URL}${ApiConfig.PATH}?date=${base.format(dateFmt)}")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = ApiConfig.CONNECT_TIMEOUT_MS
            readTimeout = ApiConfig.READ_TIMEOUT_MS
            requestMethod = "GET"
        }
        try {
            conn.connect()
            val code = conn.responseCode
            // Any status other than 200 becomes an IOException, including other 2xx codes, so
            // callers must expect it to throw.
            if (code != 200) throw IOException("HTTP $code")
            val body = conn.inputStream.bufferedReader(Charset.forName("UTF-8")).use { it.readText() }
            // An error from parseResponse also leaves through the finally block below, so the
            // connection is closed in every case.
            return parseResponse(body)
        } finally {
            conn.disconnect()
        }
    }

    /** 详情页近 7 天数据（以今天为中心）；任何失败返回 null，由调用方显示失败提示。 */
    fun fetchWeek(ctx: Context): WeekInfo? = try {
        // Every exception from DetailsApi turns into null here; nothing is rethrown.
        DetailsApi.fetchWeek(ctx, today())
    } catch (_: Exception) {
        null
    }

    fun parseResponse(body: String): List<DayRestriction> {
        val root = JSONObject(body)
        // When "code" is missing it reads as -1, so a response without it is treated as a business
        // error.
        if (root.optInt("code", -1) != 0) {
            throw IOException("业务错误: " + root.optString("message", "未知"))
        }
        val dataArr = root.optJSONArray("data")
            ?: throw IOException("响应缺少 data 字段")
        val out = ArrayList<DayRestriction>()
        for (i in 0 until dataArr.length()) {
            // An element that is not a JSON object throws here and aborts the whole parse, unlike
            // an entry with a bad date, which is only skipped.
            val obj = dataArr.getJSONObject(i)
            // date 解不出来的条目直接跳过
            val date = try { LocalDate.parse(obj.optString("date")) } catch (_: Exception) { continue }
            out.add(DayRestriction.fromJson(date, obj))
        }
        // The list keeps the server's order and length; it may hold any number of days.
        return out
    }

    /** 从 assets/demo_data.json 读取 base 前后共三天的演示数据 */
    private fun localDemoDays(ctx: Context, base: LocalDate): List<DayRestriction> {
        Thread.sleep(350)
        val raw = ctx.assets.open("demo_data.json")
            .bufferedReader(Charsets.UTF_8)
            .use { it.readText() }
        val root = JSONObject(raw)
        val days = root.getJSONObject("days")
        val out = ArrayList<DayRestriction>()
        // delta -1..1 covers base-1, base and base+1. Dates missing from the asset's "days" object
        // are left out, so the list can hold zero to three entries.
        for (delta in -1..1) {
            val d = base.plusDays(delta.toLong())
            val key = d.toString()
            if (days.has(key)) {
                out.add(DayRestriction.fromJson(d, days.getJSONObject(key)))
            }
        }
        return out
    }
}
