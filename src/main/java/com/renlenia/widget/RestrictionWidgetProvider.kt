/*
 * Turns widget and system broadcasts into redraws, rescheduling of the midnight alarm, and
 * background refreshes. Size changes are sorted into a stored size class before the redraw. Every
 * refresh goes through WorkManager unique work with the KEEP policy, so while one refresh is
 * pending or running, another trigger adds no second job. The alarm is scheduled on enable,
 * update, boot, package replacement and time changes, and cancelled in onDisabled.
 */
package com.renlenia.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

/**
 * 接收系统广播：
 *  - APPWIDGET_UPDATE      → 重绘并在无缓存时触发刷新
 *  - APPWIDGET_OPTIONS     → 小部件大小变化（重置 sizeClass）
 *  - ACTION_REFRESH        → 刷新
 *  - ACTION_MIDNIGHT       → 跨日定时
 *  - TIMEZONE/TIME_SET     → 时区或时间被改
 *  - BOOT_COMPLETED        → 开机自启
 *  - ACTION_MY_PACKAGE_REPLACED → 应用升级后重新排闹钟
 */
class RestrictionWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // 先复位"加载中"标记，再重绘并排好跨日闹钟；没有缓存时才触发拉取。
        Repository.setRefreshing(context, false)
        WidgetUpdater.updateAll(context)
        AlarmScheduler.scheduleNextMidnight(context)
        // An unreadable payload also counts as no cache, because loadPayload returns null for it.
        if (Repository.loadPayload(context) == null) {
            enqueueRefresh(context)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context, appWidgetManager: AppWidgetManager, widgetId: Int, newOptions: Bundle?,
    ) {
        // When the broadcast carries no options, the current options are read from the manager.
        val opts = newOptions ?: appWidgetManager.getAppWidgetOptions(widgetId)
        applySizeClass(context, appWidgetManager, widgetId, opts)
        WidgetUpdater.updateAll(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super must run first so that AppWidgetProvider still sends the standard widget actions
        // to onUpdate, onEnabled and the other callbacks.
        super.onReceive(context, intent)
        when (intent.action) {
            WidgetUpdater.ACTION_REFRESH,
            WidgetUpdater.ACTION_MIDNIGHT -> {
                // 只处理带显式 component 的广播
                if (intent.component != null) {
                    WidgetUpdater.updateAll(context)
                    enqueueRefresh(context)
                }
            }
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED -> {
                // A time or zone change moves the alarm before the redraw but does not start a
                // fetch; a date change, below, does start one.
                AlarmScheduler.scheduleNextMidnight(context)
                WidgetUpdater.updateAll(context)
            }
            Intent.ACTION_DATE_CHANGED -> {
                WidgetUpdater.updateAll(context)
                enqueueRefresh(context)
            }
            "android.intent.action.UI_MODE_CHANGED" -> {
                // 仅 UI 模式切换，重绘 widget 即可
                WidgetUpdater.updateAll(context)
            }
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                AlarmScheduler.scheduleNextMidnight(context)
                WidgetUpdater.updateAll(context)
            }
        }
    }

    override fun onEnabled(context: Context) {
        AlarmScheduler.scheduleNextMidnight(context)
    }

    override fun onDisabled(context: Context) {
        // onDisabled runs when the last widget instance is removed, so the alarm stops only when
        // no widget is left.
        AlarmScheduler.cancel(context)
    }

    companion object {
        /**
         * The shared name keeps every enqueueRefresh caller on the same unique-work chain.
         */
        private const val UNIQUE_REFRESH = "restriction_refresh"
    }

    /**
     * 把当前格子所属的尺寸档归一化到 0（small）/ 1（default）/ 3（tiny）。
     *
     * 优先使用 max 维度，取不到时再回退 min；bundle 里拿不到时主动调一次
     * getAppWidgetOptions；仍拿不到就不写，保留旧值。
     *
     * 阈值约定：
     * - height ≥ 130：default。
     * - width < 150：tiny。
     * - 否则：small。
     */
    private fun applySizeClass(
        context: Context, appWidgetManager: AppWidgetManager, widgetId: Int, opts: Bundle,
    ) {
        // A missing key reads as 0, which the checks below treat as unknown.
        val minW = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0)
        val maxW = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0)
        val minH = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0)
        val maxH = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0)

        // 优先 max，取不到再用 min。
        var width = if (maxW > 0) maxW else minW
        var height = if (maxH > 0) maxH else minH

        // bundle 里拿不到尺寸时，主动取一次 getAppWidgetOptions 兜底。
        if (width <= 0 || height <= 0) {
            val fresh = appWidgetManager.getAppWidgetOptions(widgetId)
            val freshMinW = fresh.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0)
            val freshMaxW = fresh.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0)
            val freshMinH = fresh.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0)
            val freshMaxH = fresh.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0)
            width = if (freshMaxW > 0) freshMaxW else freshMinW
            height = if (freshMaxH > 0) freshMaxH else freshMinH
        }
        if (width <= 0 || height <= 0) return // 真的拿不到就不动

        // Height is checked first. For example, 180x140 gives default, a narrow 120x140 also gives
        // default, 120x100 gives tiny and 200x100 gives small. SIZE_WIDE is never written.
        val cls = when {
            // 高度足够：default
            height >= 130 -> Repository.SIZE_DEFAULT
            // 极窄格子：tiny
            width < 150 -> Repository.SIZE_TINY
            // 其余：small
            else -> Repository.SIZE_SMALL
        }
        Repository.setSizeClass(context, cls)
    }

    private fun enqueueRefresh(context: Context) {
        // The request carries no constraints, so it may run as soon as WorkManager allows.
        val req = OneTimeWorkRequest.Builder(RefreshWorker::class.java).build()
        WorkManager.getInstance(context)
            .enqueueUniqueWork(UNIQUE_REFRESH, ExistingWorkPolicy.KEEP, req)
    }
}
