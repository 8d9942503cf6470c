/*
 * Holds one day's restriction and derives its widget title. fromJson drops blank and literal
 * "null" values, so titleText can use any present display text as it is.
 */
package com.renlenia.widget

import org.json.JSONObject
import java.time.LocalDate

data class DayRestriction(
    val date: LocalDate,
    val restricted: Boolean,
    val numbers: List<String>,
    val display: String?
) {
    /** 单日标题：display 优先；否则不限行显示"不限行"，限行显示尾号（为空时"限行"） */
    fun titleText(): String {
        val d = display?.trim()
        // Example: a display of "null" is skipped; restricted with numbers "1" and "6" gives "1
        // 6", and restricted with no numbers gives "限行".
        if (!d.isNullOrEmpty() && !d.equals("null", ignoreCase = true)) return d
        return if (!restricted) "不限行" else numbers.joinToString(" ").trim().ifEmpty { "限行" }
    }

    companion object {
        fun fromJson(date: LocalDate, obj: JSONObject): DayRestriction {
            val restricted = obj.optBoolean("restricted", false)
            val arr = obj.optJSONArray("numbers")
            val numbers = mutableListOf<String>()
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val n = arr.optString(i).trim()
                    if (n.isNotEmpty() && !n.equals("null", ignoreCase = true)) numbers.add(n)
                }
            }
            var display: String? = null
            // isNull is true for a missing key as well as for JSON null.
            if (!obj.isNull("display")) {
                val s = obj.optString("display", "").trim()
                if (s.isNotEmpty() && !s.equals("null", ignoreCase = true)) display = s
            }
            return DayRestriction(date, restricted, numbers, display)
        }
    }
}
