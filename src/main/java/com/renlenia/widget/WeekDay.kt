/*
 * Holds one day's restriction data and chooses the label shown for it.
 */
package com.renlenia.widget

data class WeekDay(
    val date: String,
    val weekdayCn: String,
    val configured: Boolean,
    val restricted: Boolean,
    val numbers: List<String>,
    val display: String,
) {
    /**
     * The checks run in order: an unconfigured day shows the missing-data label even if display is
     * set, and a nonblank display overrides the restricted numbers.
     */
    fun titleText(): String = when {
        !configured -> "数据缺失"
        display.isNotBlank() -> display
        !restricted -> "不限行"
        else -> numbers.joinToString(" ")
    }
}
