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
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host's part that Robolectric leaves out: WorkManager's start-up provider, widgets, idling. */
object TestHost {
    val app: Application get() = RuntimeEnvironment.getApplication()
    private var lastWidgetId = 0

    fun start() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.renlenia.widget.androidx-startup")
    }

    /** WorkManager and androidx.startup keep JVM-wide singletons: clear them between tests. */
    fun stop() {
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

    /** The next-midnight alarm that AlarmScheduler armed, or null. */
    fun midnightAlarm(): Long? = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .firstOrNull { it.operation?.let { op -> shadowOf(op).savedIntent.action } == WidgetUpdater.ACTION_MIDNIGHT }
        ?.triggerAtTime

    fun refreshWork(): List<WorkInfo> =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("restriction_refresh").get()

    /** Idles the main looper until the queued refresh has finished (or the time is up). */
    fun awaitRefresh(timeoutMs: Long = 20000) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle()
            val works = refreshWork()
            if (works.isNotEmpty() && works.all { it.state.isFinished }) return
            Thread.sleep(20)
        }
    }
}
