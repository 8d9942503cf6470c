/*
 * Tests RestrictionWidgetProvider as driven by broadcasts and alarms. The cases are placing a
 * widget with or without cache, resizing across the size thresholds, clock, boot, package-replaced
 * and UI-mode broadcasts, the midnight alarm, the first and last widget, and a tap. TestHost.send
 * targets the provider's component and idles the main looper, so each assertion reads the
 * RemoteViews and alarms as the broadcast left them. cacheToday seeds a restricted day with
 * numbers 4 and 9, so placing a widget queues no fetch.
 */
package com.renlenia.widget

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app get() = TestHost.app

    @Before fun setUp() = TestHost.start()
    @After fun tearDown() = TestHost.stop()

    private fun view(id: Int): View = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)
    private fun visible(id: Int, viewId: Int) = view(id).findViewById<View>(viewId).visibility == View.VISIBLE
    /**
     * Start of tomorrow in Repository.ZONE as epoch ms; on 5 March it is 6 March 00:00 in that
     * zone.
     */
    private fun nextMidnight() =
        Repository.today().plusDays(1).atStartOfDay(Repository.ZONE).toInstant().toEpochMilli()
    private fun cacheToday() = Repository.savePayload(
        app, Repository.today(), listOf(DayRestriction(Repository.today(), true, listOf("4", "9"), null))
    )

    @Test fun placingWidgetWithCacheClearsRefreshingDrawsAndArmsAlarm() {
        cacheToday()
        // Leaves the refreshing flag set as if a refresh had been cut off; placing the widget is
        // expected to clear it.
        Repository.setRefreshing(app, true)
        val id = TestHost.placeWidget()
        assertTrue(!Repository.isRefreshing(app))
        assertTrue(visible(id, R.id.container_small))
        assertEquals(nextMidnight(), TestHost.midnightAlarm())
        // Cached data for today means no refresh work is queued.
        assertTrue(TestHost.refreshWork().isEmpty())
    }

    @Test fun placingWidgetWithoutCacheQueuesRefresh() {
        TestHost.placeWidget()
        // Exactly one entry under the unique refresh work name.
        assertEquals(1, TestHost.refreshWork().size)
    }

    @Test fun resizeShowsContainerOfProviderThresholds() {
        cacheToday()
        val id = TestHost.placeWidget()
        fun resize(w: Int, h: Int) = TestHost.send(
            Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, Bundle().apply {
                    putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, w)
                    putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, h)
                })
        )
        // Sizes are in dp: 100x140 shows the large container, 120x110 the tiny one, 180x110 the
        // small one.
        resize(100, 140)
        assertTrue(visible(id, R.id.container_large) && !visible(id, R.id.container_small))
        resize(120, 110)
        assertTrue(visible(id, R.id.container_tiny) && !visible(id, R.id.container_large))
        resize(180, 110)
        assertTrue(visible(id, R.id.container_small) && !visible(id, R.id.container_tiny))
    }

    @Test fun clockAndBootBroadcastsRearmAlarmAndUiModeRedraws() {
        val id = TestHost.placeWidget()
        for (action in listOf(
            Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED,
        )) {
            // Cancelling first means any alarm found afterwards was armed by this broadcast.
            AlarmScheduler.cancel(app)
            assertNull(TestHost.midnightAlarm())
            TestHost.send(Intent(action))
            // The action is the assertion message, so a failure names the broadcast.
            assertEquals(action, nextMidnight(), TestHost.midnightAlarm())
        }
        cacheToday()
        Repository.setError(app, "HTTP 500")
        // The redraw reads the stored error and shows the banner over the cached data.
        TestHost.send(Intent("android.intent.action.UI_MODE_CHANGED"))
        assertTrue(visible(id, R.id.error_banner))
    }

    @Test fun midnightAlarmRedrawsAndQueuesRefreshButImplicitActionIsIgnored() {
        cacheToday()
        val id = TestHost.placeWidget()
        Repository.setError(app, "HTTP 500")
        // An intent carrying only the midnight action, delivered straight to onReceive, is
        // expected to do nothing: no work is queued and no redraw shows the banner.
        RestrictionWidgetProvider().onReceive(app, Intent(WidgetUpdater.ACTION_MIDNIGHT))
        TestHost.idle()
        assertTrue(TestHost.refreshWork().isEmpty())
        assertTrue(!visible(id, R.id.error_banner))

        // Firing the armed alarm delivers its saved PendingIntent, which redraws with the banner
        // and queues one refresh.
        shadowOf(app.getSystemService(AlarmManager::class.java)).fireAlarm(TestHost.midnightAlarms().single())
        TestHost.idle()
        assertTrue(visible(id, R.id.error_banner))
        assertEquals(1, TestHost.refreshWork().size)
    }

    @Test fun firstWidgetArmsAlarmAndLastRemovedCancelsIt() {
        // ENABLED and DISABLED carry no widget ids; they alone arm and cancel the alarm here.
        TestHost.send(Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
        assertEquals(nextMidnight(), TestHost.midnightAlarm())
        TestHost.send(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
        assertNull(TestHost.midnightAlarm())
    }

    @Test fun tapOnWidgetOpensDetails() {
        val id = TestHost.placeWidget()
        // The click runs the root view's pending intent; nextStartedActivity shows where it leads.
        view(id).performClick()
        assertEquals(
            DetailsActivity::class.java.name,
            shadowOf(app).nextStartedActivity.component?.className
        )
    }
}
