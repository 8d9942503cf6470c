package com.renlenia.widget

import android.app.AlarmManager
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import stubs.StandInServer

/** The host's part that Robolectric leaves out: WorkManager's start-up provider, widgets, idling. */
object TestHost {
    val app: Application get() = RuntimeEnvironment.getApplication()
    private var lastWidgetId = 0

    fun start() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.renlenia.widget.androidx-startup")
    }

    /** Starts the stand-in server on a free port and points the app at it, as the start does. */
    fun serve(latest: Int = 10, minimum: Int = 0): HttpServer {
        server?.stop(0)
        StandInServer.feedback.clear()
        return StandInServer.start(0, latest, minimum).also {
            server = it
            val base = "http://127.0.0.1:${it.address.port}"
            System.setProperty("widget.api.base", base)
            System.setProperty("widget.update.base", base)
        }
    }
    private var server: HttpServer? = null

    /** WorkManager and androidx.startup keep JVM-wide singletons: clear them between tests. */
    fun stop() {
        idleUntil { refreshWork().all { it.state.isFinished } }
        server?.stop(0)
        server = null
        System.clearProperty("widget.api.base")
        System.clearProperty("widget.update.base")
        runCatching { WorkManagerImpl.getInstance(app)?.workDatabase?.close() }
        for (name in listOf("sDefaultInstance", "sDelegatedInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }

    /** Binds a new widget id to the provider and sends APPWIDGET_UPDATE for it, as a launcher does. */
    fun placeWidget(): Int {
        val id = ++lastWidgetId
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(id, WidgetUpdater.providerComponent(app))
        send(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        return id
    }

    fun send(intent: Intent) {
        app.sendBroadcast(intent.setComponent(intent.component ?: WidgetUpdater.providerComponent(app)))
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until [done] holds, for work on other threads (20 s at most). */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    /** The next-midnight alarms that AlarmScheduler armed. */
    fun midnightAlarms(): List<ShadowAlarmManager.ScheduledAlarm> =
        shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .filter { it.operation?.let { op -> shadowOf(op).savedIntent.action } == WidgetUpdater.ACTION_MIDNIGHT }

    /** The next-midnight alarm's trigger time, or null. */
    fun midnightAlarm(): Long? = midnightAlarms().firstOrNull()?.triggerAtMs

    fun refreshWork(): List<WorkInfo> =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("restriction_refresh").get()

    /** Idles the main looper until the queued refresh has finished. */
    fun awaitRefresh() = idleUntil { refreshWork().let { w -> w.isNotEmpty() && w.all { it.state.isFinished } } }
}
