/*
 * Schedules one broadcast to RestrictionWidgetProvider with action WidgetUpdater.ACTION_MIDNIGHT
 * for the start of the next day, and cancels it. Both methods build the same PendingIntent (same
 * request code, component and action), so scheduling again replaces the pending alarm and cancel
 * finds the one that was scheduled.
 */
package com.renlenia.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * 用 Alarm 在本地午夜触发小组件刷新。
 * Android 12+ 若无法设置精确闹钟，降级到 setWindow（窗口期内触发即可）。
 */
object AlarmScheduler {
    private const val REQUEST_CODE = 1001
    private const val WINDOW_MS = 10 * 60 * 1000L // 10 分钟窗口

    fun scheduleNextMidnight(ctx: Context) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The trigger time is the start of the day after Repository.today(), taken in
        // Repository.ZONE, so it follows that zone and not the device's own zone.
        val tomorrowMidnight = Repository.today()
            .plusDays(1)
            .atStartOfDay(Repository.ZONE)
        val triggerAt = tomorrowMidnight.toInstant().toEpochMilli()

        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val intent = Intent(ctx, RestrictionWidgetProvider::class.java)
            .setAction(WidgetUpdater.ACTION_MIDNIGHT)
        val pi = PendingIntent.getBroadcast(ctx, REQUEST_CODE, intent, flags)

        // On Android 12+ without exact-alarm permission, the alarm may fire anywhere in the 10
        // minutes from midnight; otherwise it fires exactly, even while the device is idle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            am.setWindow(AlarmManager.RTC_WAKEUP, triggerAt, WINDOW_MS, pi)
        } else {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
        }
    }

    fun cancel(ctx: Context) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // With FLAG_NO_CREATE the lookup returns null when no matching intent exists, so
        // cancelling when nothing was scheduled does nothing.
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE
        val intent = Intent(ctx, RestrictionWidgetProvider::class.java)
            .setAction(WidgetUpdater.ACTION_MIDNIGHT)
        val pi: PendingIntent? = PendingIntent.getBroadcast(ctx, REQUEST_CODE, intent, flags)
        if (pi != null) {
            am.cancel(pi)
            pi.cancel()
        }
    }
}
