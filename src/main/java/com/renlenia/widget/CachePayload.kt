/*
 * Cached restriction days keyed by ISO date text, looked up by LocalDate.
 */
package com.renlenia.widget

import java.time.LocalDate

data class CachePayload(
    val baseDate: LocalDate,
    val savedAt: Long,
    val days: Map<String, DayRestriction>
) {
    fun dayOf(date: LocalDate): DayRestriction? = days[date.toString()]
}
