/*
 * Drives the details screen for the restriction widget. It loads seven days of restriction data
 * off the main thread through Repository.fetchWeek, caches it in weekData, and draws a subtitle
 * for today plus one row per day. Theme rows save a ThemeManager choice, then restyle this page,
 * rebuild both lists and ask WidgetUpdater to redraw the widgets. Settings buttons pin the widget,
 * broadcast a widget refresh, and open exact-alarm or battery settings. Every coroutine runs in
 * uiScope on the main dispatcher and is cancelled in onDestroy, so views are only touched from the
 * main thread while the activity lives.
 */
package com.renlenia.widget

import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DetailsActivity : Activity() {

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings, and
     * Dispatchers.Main lets each coroutine update views directly after its IO work.
     */
    private val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Holds the last result of loadWeek and stays null until the first load finishes; onResume and
     * theme clicks redraw from it instead of fetching again.
     */
    private var weekData: WeekInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_details)

        findViewById<TextView>(R.id.btn_week_refresh).setOnClickListener { loadWeek() }
        findViewById<Button>(R.id.btn_feedback).setOnClickListener {
            startActivity(Intent(this, FeedbackActivity::class.java))
        }
        findViewById<Button>(R.id.btn_refresh).setOnClickListener { refreshData() }
        findViewById<Button>(R.id.btn_guide).setOnClickListener { openRefreshAndPowerGuide() }
        findViewById<Button>(R.id.btn_add_widget).setOnClickListener { addWidgetToHome() }
        findViewById<TextView>(R.id.title_disclaimer).setOnClickListener { toggleDisclaimer() }

        applyTheme()
        loadWeek()
        renderThemes()
        renderSettings()
        // Passing uiScope ties any work the checker launches to this activity's lifetime, because
        // onDestroy cancels that scope.
        UpdateChecker.maybeShow(this, uiScope)
    }

    /**
     * Re-reads the stored theme and pin state on every return to the page; the week is redrawn
     * from the cached weekData, and nothing is redrawn if no load has stored a value yet.
     */
    override fun onResume() {
        super.onResume()
        applyTheme()
        renderThemes()
        renderSettings()
        weekData?.let { renderWeek(it) }
    }

    override fun onDestroy() {
        // Cancelling first stops pending week loads and the pin re-check before the views they
        // would touch are torn down.
        uiScope.cancel()
        super.onDestroy()
    }

    /**
     * The button stays enabled even when the label says it is added, so a tap still reaches
     * addWidgetToHome, which then only shows a toast and re-renders.
     */
    private fun renderSettings() {
        findViewById<TextView>(R.id.beta_badge).visibility = View.VISIBLE

        val addBtn = findViewById<Button>(R.id.btn_add_widget)
        val onHome = isWidgetOnHome()
        addBtn.text = if (onHome) "已添加" else "添加到桌面"
        addBtn.isEnabled = true
    }

    /**
     * Counts as pinned when the provider has at least one widget id; any exception while asking is
     * treated as not pinned.
     */
    private fun isWidgetOnHome(): Boolean {
        return try {
            val mgr = getSystemService(AppWidgetManager::class.java)
            val cn = ComponentName(this, RestrictionWidgetProvider::class.java)
            mgr.getAppWidgetIds(cn).isNotEmpty()
        } catch (_: Exception) {
            false
        }
    }

    private fun addWidgetToHome() {
        if (isWidgetOnHome()) {
            Toast.makeText(this, "小组件已在桌面", Toast.LENGTH_SHORT).show()
            renderSettings()
            return
        }
        val mgr = getSystemService(AppWidgetManager::class.java)
        val cn = ComponentName(this, RestrictionWidgetProvider::class.java)
        // A false return (the launcher cannot pin) and an exception both lead to the manual-add
        // dialog below.
        val supported = try {
            mgr.requestPinAppWidget(cn, null, null)
        } catch (_: Exception) {
            false
        }
        if (!supported) {
            showManualAddDialog()
            return
        }
        Toast.makeText(this, "请在系统弹窗中确认添加", Toast.LENGTH_SHORT).show()
        // requestPinAppWidget 是异步的：调用返回 true 只代表弹窗已发起，用户可能取消。
        // 延迟后、等系统弹窗关闭（本页重新获得焦点）再回查一次，没真正添加就直接给手动教程。
        uiScope.launch {
            // Waits 3 s, then polls every 500 ms until the window has focus again; if the dialog
            // closes at 4.2 s, the checks run at 3.0, 3.5, 4.0 and 4.5 s, and the pin state is
            // read at 4.5 s.
            delay(3000)
            while (!hasWindowFocus()) delay(500)
            // finish() may already be under way without onDestroy having cancelled the scope, so a
            // dialog or toast must not be shown then.
            if (isFinishing || isDestroyed) return@launch
            if (isWidgetOnHome()) {
                Toast.makeText(this@DetailsActivity, "小组件已添加到桌面", Toast.LENGTH_SHORT).show()
                renderSettings()
            } else {
                showManualAddDialog()
            }
        }
    }

    /**
     * The step text comes from OemGuide.manualAddStep, followed by a fixed search-and-drag tail.
     */
    private fun showManualAddDialog() {
        AlertDialog.Builder(this)
            .setTitle("手动添加小组件")
            .setMessage(
                "当前桌面未能自动添加，请手动操作：\n\n" +
                    OemGuide.manualAddStep() +
                    " → 搜索「限行小组件」→ 拖到桌面。"
            )
            .setPositiveButton("知道了", null)
            .show()
    }

    /**
     * The body's visibility is the only state kept; the arrow ▸ marks collapsed and ▾ marks
     * expanded.
     */
    private fun toggleDisclaimer() {
        val body = findViewById<TextView>(R.id.disclaimer_body)
        val expanded = body.visibility == View.VISIBLE
        body.visibility = if (expanded) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.title_disclaimer).text =
            if (expanded) "免责声明 ▸" else "免责声明 ▾"
    }

    /**
     * Reloads the page and the widgets independently; renderSettings updates the pin label at
     * once, without waiting for the week load.
     */
    private fun refreshData() {
        loadWeek()
        // The provider redraws the widgets and queues their refresh; it takes only explicit intents.
        sendBroadcast(Intent(WidgetUpdater.ACTION_REFRESH).setComponent(WidgetUpdater.providerComponent(this)))
        renderSettings()
    }

    private fun openRefreshAndPowerGuide() {
        // The positive button appears only on Android 12 and later when exact alarms are not yet
        // allowed; otherwise the dialog offers just cancel and the battery-whitelist action.
        val needExactAlarm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                !getSystemService(AlarmManager::class.java).canScheduleExactAlarms()
        val builder = AlertDialog.Builder(this)
            .setTitle(OemGuide.title())
            .setMessage(OemGuide.steps())
            .setNegativeButton("取消", null)
            .setNeutralButton("电池优化白名单") { _, _ -> openBatterySettings() }
        if (needExactAlarm) {
            builder.setPositiveButton("去开启闹钟与提醒") { _, _ -> openExactAlarmSettings() }
        }
        builder.show()
    }

    // Android 12+ 跳转精确闹钟授权页；失败时兜底走电池设置。
    private fun openExactAlarmSettings() {
        // The exact-alarm settings action exists only from Android 12, so older versions return
        // without doing anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        try {
            startActivity(
                Intent(
                    Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:$packageName")
                )
            )
        } catch (_: Exception) {
            openBatterySettings()
        }
    }

    /**
     * Tries the per-app ignore-optimisation request first, then the general optimisation list,
     * then a toast with manual steps; both catch branches run that same fallback chain.
     */
    private fun openBatterySettings() {
        try {
            startActivity(
                Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:$packageName")
                )
            )
        } catch (_: ActivityNotFoundException) {
            try {
                startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            } catch (_: Exception) {
                Toast.makeText(this, "请到 系统设置 - 电池 中手动将本应用设为不限制", Toast.LENGTH_LONG).show()
            }
        } catch (_: SecurityException) {
            try {
                startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            } catch (_: Exception) {
                Toast.makeText(this, "请到 系统设置 - 电池 中手动将本应用设为不限制", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Each id used here must exist in activity_details, since a missing view makes the non-null
     * findViewById call fail; all colours are resolved from the current theme's resource ids.
     */
    private fun applyTheme() {
        val theme = ThemeManager.current(this)
        findViewById<View>(R.id.details_scroll).setBackgroundResource(theme.pageBgRes)

        listOf(
            R.id.card_week,
            R.id.card_theme,
            R.id.card_settings,
            R.id.card_disclaimer
        ).forEach { id ->
            findViewById<View>(id).setBackgroundResource(theme.cardBgRes)
        }

        val title = ContextCompat.getColor(this, theme.titleColorRes)
        val body = ContextCompat.getColor(this, theme.bodyColorRes)
        val accent = ContextCompat.getColor(this, theme.accentColorRes)

        findViewById<TextView>(R.id.page_title).setTextColor(title)
        findViewById<TextView>(R.id.title_week).setTextColor(title)
        findViewById<TextView>(R.id.title_theme).setTextColor(title)
        findViewById<TextView>(R.id.title_settings).setTextColor(title)
        findViewById<TextView>(R.id.page_subtitle).setTextColor(body)
        findViewById<TextView>(R.id.disclaimer_body).setTextColor(body)
        findViewById<TextView>(R.id.week_range).setTextColor(body)
        findViewById<TextView>(R.id.week_meta).setTextColor(body)
        findViewById<TextView>(R.id.theme_desc).setTextColor(body)
        findViewById<TextView>(R.id.title_disclaimer).setTextColor(body)

        val feedback = findViewById<Button>(R.id.btn_feedback)
        // Tinting keeps the button's own background shape and only recolours it with the accent.
        feedback.backgroundTintList = ColorStateList.valueOf(accent)
        feedback.setTextColor(ContextCompat.getColor(this, R.color.btn_unlock_text))

        val refresh = findViewById<TextView>(R.id.btn_week_refresh)
        refresh.setTextColor(accent)
        refresh.compoundDrawableTintList = ColorStateList.valueOf(accent)
    }

    // ---- 一周限行 ----
    private fun loadWeek() {
        // Shows the loading state at once, fetches on the IO dispatcher, then renders on Main; a
        // failed fetch stores null, so later onResume calls redraw nothing and the failure text
        // stays until the next load.
        setWeekRefreshLoading(true)
        findViewById<TextView>(R.id.week_range).text = "正在加载近 7 天限行数据…"
        uiScope.launch {
            val week = withContext(Dispatchers.IO) { Repository.fetchWeek(this@DetailsActivity) }
            weekData = week
            renderWeek(week)
            renderThemes()
            setWeekRefreshLoading(false)
        }
    }

    /**
     * While loading, the refresh text is disabled and dimmed to 60% opacity so it cannot start a
     * second load from this button.
     */
    private fun setWeekRefreshLoading(loading: Boolean) {
        val refresh = findViewById<TextView>(R.id.btn_week_refresh)
        refresh.text = if (loading) "刷新中" else "刷新"
        refresh.isEnabled = !loading
        refresh.alpha = if (loading) 0.6f else 1.0f
    }

    private fun renderWeek(week: WeekInfo?) {
        val rangeLabel = findViewById<TextView>(R.id.week_range)
        val rows = findViewById<LinearLayout>(R.id.week_rows)
        // Rows are cleared first so repeated renders never stack duplicate day rows.
        rows.removeAllViews()

        // With no data the subtitle is left as it was and the list stays empty; only the range and
        // meta labels change.
        if (week == null || week.days.isEmpty()) {
            rangeLabel.text = "加载失败：请检查网络后点击「刷新」重试"
            findViewById<TextView>(R.id.week_meta).text = ""
            return
        }

        rangeLabel.text = shortRange(week.weekStart, week.weekEnd)
        findViewById<TextView>(R.id.week_meta).text =
            "限行时段 ${week.timeRange} ｜ 范围：${week.areaDesc}"

        // 副标题：今日是否限行，给一眼结论
        val todayStr = Repository.today().toString()
        // Today is found by exact string match against day.date, so both must use the same format;
        // with a restricted day numbered 4 and 9, the subtitle reads "M月D日 · 今日限行 4 9".
        val today = week.days.firstOrNull { it.date == todayStr }
        findViewById<TextView>(R.id.page_subtitle).text = if (today != null) {
            val status = when {
                !today.configured -> "数据缺失"
                today.restricted -> "限行 ${today.numbers.joinToString(" ")}"
                else -> "不限行"
            }
            "${shortDate(todayStr)} · 今日$status"
        } else {
            "近 7 天限行 · 界面风格 · 设置与帮助"
        }

        week.days.forEach { rows.addView(buildDayRow(it, it.date == todayStr)) }
    }

    // 每天一行：星期 + 日期 + 尾号，今日高亮。
    private fun buildDayRow(day: WeekDay, isToday: Boolean): View {
        val theme = ThemeManager.current(this)
        val title = ContextCompat.getColor(this, theme.titleColorRes)
        val body = ContextCompat.getColor(this, theme.bodyColorRes)
        val accent = ContextCompat.getColor(this, theme.accentColorRes)

        // With a null parent the row's root layout_ attributes are not applied, and addView gives
        // the row the LinearLayout's default params.
        val row = LayoutInflater.from(this)
            .inflate(R.layout.item_week_day, null, false)

        val weekday = row.findViewById<TextView>(R.id.day_weekday)
        val date = row.findViewById<TextView>(R.id.day_date)
        val number = row.findViewById<TextView>(R.id.day_number)

        weekday.text = day.weekdayCn
        date.text = shortDate(day.date)
        number.text = day.titleText()

        if (isToday) {
            row.background = roundedHighlightDrawable(
                color = (accent and 0x00FFFFFF) or 0x26000000,
                radiusDp = 12
            )
            weekday.setTextColor(accent)
        } else {
            weekday.setTextColor(title)
        }

        // Days without configured data use the plain body colour, so they read as neutral rather
        // than as restricted or free.
        val restriction = when {
            !day.configured -> body
            day.restricted -> ContextCompat.getColor(this, theme.restrictedColorRes)
            else -> ContextCompat.getColor(this, theme.freeColorRes)
        }
        number.setTextColor(restriction)
        date.setTextColor(body)

        return row
    }

    // ---- 主题切换 ----
    private fun renderThemes() {
        val grid = findViewById<LinearLayout>(R.id.theme_grid)
        grid.removeAllViews()
        val selectedId = ThemeManager.current(this).id
        ThemeManager.THEMES.forEach { grid.addView(buildThemeRow(it, it.id == selectedId)) }
    }

    // 主题预览行：色块 + 示例文字与圆点 + 主题名与使用中标记。
    private fun buildThemeRow(t: ThemeDef, selected: Boolean): View {
        // Page-level colours such as name, mark and highlight come from the current theme, while
        // the swatch, sample text and dots come from t, so every row previews its own theme on the
        // present page style.
        val current = ThemeManager.current(this)
        val title = ContextCompat.getColor(this, current.titleColorRes)
        val accent = ContextCompat.getColor(this, current.accentColorRes)
        val row = LayoutInflater.from(this)
            .inflate(R.layout.item_theme_row, null, false)

        row.isSelected = selected
        if (selected) {
            row.background = roundedHighlightDrawable(
                color = (accent and 0x00FFFFFF) or 0x26000000,
                radiusDp = 12
            )
        } else {
            row.background = ContextCompat.getDrawable(this, R.drawable.bg_row_panel)
        }

        row.findViewById<View>(R.id.theme_swatch)
            .setBackgroundResource(t.widgetBgRes)
        val swatchRadius = dp(10).toFloat()
        row.findViewById<View>(R.id.theme_swatch).apply {
            // The outline is computed from the view's laid-out size, and clipToOutline then clips
            // the swatch background to a rounded rectangle with a 10 dp radius.
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setRoundRect(0, 0, view.width, view.height, swatchRadius)
                }
            }
            clipToOutline = true
        }

        row.findViewById<TextView>(R.id.theme_preview_title).apply {
            text = "4 9"
            setTextColor(ContextCompat.getColor(this@DetailsActivity, t.restrictedColorRes))
        }
        row.findViewById<TextView>(R.id.theme_preview_subtitle).apply {
            text = "周二 · 今日限行"
            setTextColor(ContextCompat.getColor(this@DetailsActivity, t.subColorRes))
        }
        val dotOn = ContextCompat.getColor(this, t.dotOnColorRes)
        val dotOff = ContextCompat.getColor(this, t.dotOffColorRes)
        // Only the middle preview dot uses the "on" colour; the outer two use the "off" colour.
        row.findViewById<View>(R.id.theme_preview_dot_0)
            .backgroundTintList = ColorStateList.valueOf(dotOff)
        row.findViewById<View>(R.id.theme_preview_dot_1)
            .backgroundTintList = ColorStateList.valueOf(dotOn)
        row.findViewById<View>(R.id.theme_preview_dot_2)
            .backgroundTintList = ColorStateList.valueOf(dotOff)

        row.findViewById<TextView>(R.id.theme_name).apply {
            text = t.name
            setTextColor(title)
        }
        row.findViewById<TextView>(R.id.theme_tag)
            .visibility = View.GONE
        row.findViewById<TextView>(R.id.theme_current_mark).apply {
            if (selected) {
                text = "使用中"
                setTextColor(accent)
            } else {
                text = ""
            }
        }

        // The theme must be saved first, because applyTheme, buildDayRow and buildThemeRow all
        // read ThemeManager.current; renderThemes then replaces this row along with the others.
        row.setOnClickListener {
            ThemeManager.save(this, t.id)
            applyTheme()
            weekData?.let { week -> renderWeek(week) }
            renderThemes()
            WidgetUpdater.updateAll(applicationContext)
        }
        return row
    }

    // ---- 工具 ----
    private fun dp(value: Int): Int {
        // Truncates toward zero, so 10 dp at density 2.75 gives 27.5 and then 27 px.
        return (value * resources.displayMetrics.density).toInt()
    }

    private fun roundedHighlightDrawable(color: Int, radiusDp: Int): GradientDrawable {
        return GradientDrawable().apply {
            cornerRadius = dp(radiusDp).toFloat()
            setColor(color)
        }
    }

    /** "2026-06-08" -> "6月8日" */
    private fun shortDate(iso: String): String = try {
        val d = LocalDate.parse(iso)
        "${d.monthValue}月${d.dayOfMonth}日"
    } catch (_: Exception) {
        iso
    }

    private fun shortRange(startIso: String, endIso: String): String {
        // If either date fails to parse, both raw strings are joined as "start ~ end"; otherwise
        // both become month/day labels after the 近 7 天 prefix.
        val s = try { LocalDate.parse(startIso) } catch (_: Exception) { return "$startIso ~ $endIso" }
        val e = try { LocalDate.parse(endIso) } catch (_: Exception) { return "$startIso ~ $endIso" }
        return "近 7 天：${s.monthValue}月${s.dayOfMonth}日 ~ ${e.monthValue}月${e.dayOfMonth}日"
    }
}
