/*
 * Robolectric tests of DetailsActivity and UpdateChecker against the server from TestHost.serve.
 * They cover the seven-day list and its failure line, the update prompt and its dismissal, forced
 * updates, the theme grid, the add-to-home button, the guide dialog's settings intents and the
 * disclaimer toggle. setUp starts WorkManager, and tearDown resets servers, properties and
 * singletons between tests. The helpers open the activity and idle the main looper, wait for the
 * week load by polling a button label, and drive UpdateChecker on a private scope until its jobs
 * end.
 */
package com.renlenia.widget

import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.DialogInterface
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DetailsTest {
    private val app get() = TestHost.app

    @Before fun setUp() = TestHost.start()
    @After fun tearDown() = TestHost.stop()

    /**
     * setup() goes through create, start and resume; idle then runs the main-looper posts made
     * during creation.
     */
    private fun open(): DetailsActivity =
        Robolectric.buildActivity(DetailsActivity::class.java).setup().get().also { TestHost.idle() }

    private fun DetailsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun DetailsActivity.marks() = findViewById<LinearLayout>(R.id.theme_grid).let { grid ->
        (0 until grid.childCount).map { grid.getChildAt(it).findViewById<TextView>(R.id.theme_current_mark).text.toString() }
    }
    /**
     * The non-null return type makes a test with no dialog fail here rather than at a later call.
     */
    private fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    /**
     * The week load counts as ended, whether it succeeded or failed, once the refresh button reads
     * 刷新 again.
     */
    private fun DetailsActivity.awaitWeek() = TestHost.idleUntil { text(R.id.btn_week_refresh) == "刷新" }
    private fun rows(a: DetailsActivity) = a.findViewById<LinearLayout>(R.id.week_rows)
    private fun awaitPrompt(activity: DetailsActivity): AlertDialog? {
        // A fresh Job per call, so the wait below watches only the coroutines this maybeShow call
        // launched.
        val scope = CoroutineScope(Job() + Dispatchers.Main)
        UpdateChecker.maybeShow(activity, scope)
        // none is true for no children, so this returns at once if maybeShow launched nothing.
        TestHost.idleUntil { scope.coroutineContext[Job]!!.children.none { it.isActive } }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test fun weekRendersFromServerAndShowsFailureLineWhenItFails() {
        TestHost.serve()
        val a = open().apply { awaitWeek() }
        val today = Repository.today()
        // Three days either side of today; on 5 March the line reads 近 7 天：3月2日 ~ 3月8日.
        val (start, end) = today.minusDays(3) to today.plusDays(3)
        assertEquals("近 7 天：${start.monthValue}月${start.dayOfMonth}日 ~ ${end.monthValue}月${end.dayOfMonth}日", a.text(R.id.week_range))
        assertEquals("限行时段 07:00-20:00 ｜ 范围：五环路以内道路（不含五环路）", a.text(R.id.week_meta))
        assertTrue(a.text(R.id.page_subtitle).startsWith("${today.monthValue}月${today.dayOfMonth}日 · 今日"))
        assertEquals(7, rows(a).childCount)
        // Only index 3, today in the middle, has a background: false, false, false, true, false,
        // false, false.
        assertEquals((0..6).map { it == 3 }, (0..6).map { rows(a).getChildAt(it).background != null })
        // The stand-in has data up to two days ahead: the last day reads as missing.
        assertEquals("数据缺失", rows(a).getChildAt(6).findViewById<TextView>(R.id.day_number).text.toString())

        // serve stops the previous server first, and stop(0) then closes the new one, leaving the
        // base URL on a dead port so the reload fails.
        TestHost.serve().stop(0)
        a.findViewById<View>(R.id.btn_week_refresh).performClick()
        a.awaitWeek()
        assertEquals("加载失败：请检查网络后点击「刷新」重试", a.text(R.id.week_range))
        // A failed load clears the rows instead of keeping the old list.
        assertEquals(0, rows(a).childCount)
    }

    @Test fun newerVersionPromptsAndLaterHoldsItBack() {
        // The test expects a served latest of 11 to count as newer than the installed build.
        TestHost.serve(latest = 11)
        val activity = open()
        val dialog = awaitPrompt(activity)!!
        assertEquals("发现新版本", shadowOf(dialog).title)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick().also { TestHost.idle() }
        // nextStartedActivity pops the recorded intent; its URI ends with the served version,
        // /download/11.
        assertTrue(shadowOf(app).nextStartedActivity.dataString!!.endsWith("/download/11"))

        // The prompt appears again after the positive tap; the negative button is expected to hold
        // back later prompts.
        awaitPrompt(activity)!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick().also { TestHost.idle() }
        // Clears the recorded dialog, so the null below means no new prompt rather than a stale
        // one.
        ShadowAlertDialog.reset()
        assertEquals(null, awaitPrompt(activity))
    }

    @Test fun forcedUpdateCannotBeDismissedOrSnoozed() {
        // The test expects minimum = 11 to make the update forced.
        TestHost.serve(latest = 12, minimum = 11)
        val dialog = awaitPrompt(open())!!
        assertEquals("发现新版本", shadowOf(dialog).title)
        assertFalse(shadowOf(dialog).isCancelable)
        // The forced prompt hides the negative button rather than just disabling it.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
    }

    @Test fun themeTapSavesItMovesMarkAndRethemesPageAndWidget() {
        val widgetId = TestHost.placeWidget()
        val activity = open()
        // Six theme cells; with nothing chosen yet, the first carries the 使用中 mark.
        assertEquals(listOf("使用中", "", "", "", "", ""), activity.marks())

        activity.findViewById<LinearLayout>(R.id.theme_grid).getChildAt(1).performClick()
        TestHost.idle()

        assertEquals("gold", ThemeManager.current(app).id)
        assertEquals(listOf("", "使用中", "", "", "", ""), activity.marks())
        assertEquals(app.getColor(R.color.theme_gold_title), activity.findViewById<TextView>(R.id.page_title).currentTextColor)
        // The widget placed first gives the theme change a live widget to redraw; its background
        // resource is checked.
        val widgetBg = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).background
        assertEquals(R.drawable.bg_theme_gold, shadowOf(widgetBg).createdFromResId)
    }

    @Test fun addToHomeSaysAddedOrShowsManualDialog() {
        // Pinning is reported unsupported, so the button must fall back to the manual-add dialog.
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(false)
        val activity = open()
        assertEquals("添加到桌面", activity.text(R.id.btn_add_widget))
        activity.findViewById<View>(R.id.btn_add_widget).performClick()
        assertEquals("手动添加小组件", shadowOf(latestDialog()).title)
        assertTrue(shadowOf(latestDialog()).message.contains(OemGuide.manualAddStep()))

        // Once a widget id is bound, the same button reports it as already on the home screen.
        TestHost.placeWidget()
        activity.findViewById<View>(R.id.btn_add_widget).performClick()
        assertEquals("已添加", activity.text(R.id.btn_add_widget))
        assertEquals("小组件已在桌面", ShadowToast.getTextOfLatestToast())
    }

    @Test fun guideShowsBrandDialogAndOpensSettingsWithFallbacks() {
        // Denying exact alarms makes the positive button lead to the exact-alarm settings screen.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val activity = open()
        activity.findViewById<View>(R.id.btn_guide).performClick()
        val dialog = latestDialog()
        assertEquals(OemGuide.title(), shadowOf(dialog).title)
        assertEquals(OemGuide.steps(), shadowOf(dialog).message)

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick().also { TestHost.idle() }
        // Each nextStartedActivity call consumes one intent, so every check sees only the latest
        // start.
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(app).nextStartedActivity.action)
        activity.findViewById<View>(R.id.btn_guide).performClick()
        latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick().also { TestHost.idle() }
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).nextStartedActivity.action)

        // No settings screen on the device: the exact-alarm fallback ends in the manual hint.
        shadowOf(app).checkActivities(true)
        activity.findViewById<View>(R.id.btn_guide).performClick()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick().also { TestHost.idle() }
        assertEquals("请到 系统设置 - 电池 中手动将本应用设为不限制", ShadowToast.getTextOfLatestToast())
    }

    @Test fun disclaimerTitleTogglesBody() {
        val activity = open()
        val body = activity.findViewById<View>(R.id.disclaimer_body)
        // Checks not-VISIBLE rather than GONE, so either GONE or INVISIBLE passes at the start.
        assertFalse(body.visibility == View.VISIBLE)
        activity.findViewById<View>(R.id.title_disclaimer).performClick()
        assertTrue(body.visibility == View.VISIBLE)
        assertEquals("免责声明 ▾", activity.text(R.id.title_disclaimer))
        activity.findViewById<View>(R.id.title_disclaimer).performClick()
        assertEquals(View.GONE, body.visibility)
        assertEquals("免责声明 ▸", activity.text(R.id.title_disclaimer))
    }
}
