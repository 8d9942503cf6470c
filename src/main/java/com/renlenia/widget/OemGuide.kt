/*
 * Picks a phone brand family from the device manufacturer and returns brand-specific Chinese
 * texts: a dialog title, numbered settings steps that keep background refresh running, and where
 * the launcher's add-widget entry is. The brand flags are computed once, on first use of the
 * object. Every text function checks them in the same order (Xiaomi, vivo, OPPO, Huawei, Samsung),
 * so the first match wins and unknown brands get a generic fallback.
 */
package com.renlenia.widget

import android.os.Build

/**
 * OEM-specific guidance for keeping the widget updated.
 *
 * The brand is detected once from [Build.MANUFACTURER] and tailored steps are returned.
 */
object OemGuide {

    /**
     * Each flag is a substring test, so a manufacturer of "Redmi" lowercases to "redmi" and sets
     * only isXiaomi.
     */
    private val isXiaomi = matches("xiaomi", "redmi", "poco")
    private val isVivo = matches("vivo", "iqoo")
    private val isOppo = matches("oppo", "realme", "oneplus")
    private val isHuawei = matches("huawei", "honor")
    private val isSamsung = matches("samsung")

    private fun matches(vararg keys: String): Boolean {
        // Lowercasing makes the match case-insensitive, which only works because every key is
        // written in lowercase.
        val m = Build.MANUFACTURER.lowercase()
        return keys.any { m.contains(it) }
    }

    fun title(): String = when {
        isXiaomi -> "小米 / HyperOS 适配指引"
        isVivo -> "vivo / OriginOS 适配指引"
        isOppo -> "OPPO / ColorOS 适配指引"
        isHuawei -> "华为 / 荣耀 适配指引"
        isSamsung -> "三星 One UI 适配指引"
        else -> "刷新与省电适配指引"
    }

    /** Numbered steps shown in one dialog. */
    fun steps(): String = when {
        // trimIndent drops the blank first and last lines and the shared leading indentation, so
        // the dialog shows the steps flush left.
        isXiaomi -> """
            1. 打开「自启动」：设置 - 应用设置 - 应用管理 - 限行小组件 - 自启动
            2. 省电策略选「无限制」：同一应用详情页 - 省电策略
            3. 最近任务界面长按本应用卡片，选择「锁定」，防止被一键清理
        """.trimIndent()
        isVivo -> """
            1. 打开「自启动」：设置 - 应用与权限 - 应用管理 - 限行小组件 - 自启动 - 允许
            2. 允许后台高耗电：设置 - 电池 - 后台耗电管理 - 允许应用后台高耗电
            3. 如系统弹出「后台运行 / 自启动」权限申请，请选择允许
        """.trimIndent()
        isOppo -> """
            1. 打开「自启动」：设置 - 应用管理 - 限行小组件 - 自启动 - 允许
            2. 允许完全后台行为：设置 - 电池 - 更多设置 - 允许完全后台行为
            3. 如系统弹出「后台运行」权限申请，请选择允许
        """.trimIndent()
        isHuawei -> """
            1. 打开「应用启动管理」：设置 - 应用 - 应用启动管理 - 限行小组件 - 手动管理，
               允许自启动、关联启动、后台活动
            2. 保持夜间网络：设置 - 电池 - 更多电池设置 - 休眠时始终保持网络连接
        """.trimIndent()
        isSamsung -> """
            1. 设置 - 电池 - 后台使用限制 - 允许后台活动
            2. 应用专属设置：设置 - 应用 - 限行小组件 - 电池 - 不受限制
        """.trimIndent()
        else -> """
            1. 将本应用加入「电池优化白名单」（点下方按钮，选择“允许 / 无限制”）
            2. 如系统有「自启动 / 后台运行」选项，请允许
            3. 如系统弹出「闹钟与提醒」权限申请，请选择允许
        """.trimIndent()
    }

    /** Where to find the actual "add to desktop" entry on each brand. */
    fun manualAddStep(): String = when {
        isXiaomi -> "小米 / HyperOS 桌面：长按桌面空白处 → 添加工具 / 小组件"
        isVivo -> "vivo 桌面：长按桌面空白处 → 小组件"
        isOppo -> "OPPO 桌面：长按桌面空白处 → 添加工具 → 小组件"
        isHuawei -> "华为桌面：双指捏合桌面 → 窗口小工具"
        isSamsung -> "三星桌面：长按桌面空白处 → 小组件"
        else -> "长按桌面空白处 → 小组件 / 插件"
    }
}
