package com.renlenia.widget

/** 一套主题：微件与页面所用的背景、文字与点缀资源 id。 */
data class ThemeDef(
    val id: String,
    val name: String,
    val premium: Boolean,
    val widgetBgRes: Int,            // 微件背景 drawable
    val titleColorRes: Int,          // 标题
    val restrictedColorRes: Int,     // 限行文字色
    val freeColorRes: Int,           // 不限行文字色
    val subColorRes: Int,            // 副标
    val dotOnColorRes: Int,          // 小圆点-亮
    val dotOffColorRes: Int,         // 小圆点-灭
    val accentColorRes: Int,         // 强调色
    val pageBgRes: Int,              // 页面背景 drawable
    val cardBgRes: Int,              // 卡片背景 drawable
    val bodyColorRes: Int,           // 页内正文文字色
)
