/*
 * Groups a week's date span, time and area text with its days.
 */
package com.renlenia.widget

data class WeekInfo(
    val weekStart: String,
    val weekEnd: String,
    val timeRange: String,
    val areaDesc: String,
    val days: List<WeekDay>,
)
