/*
 * Checks the widget refresh path end to end through WorkManager. Each test places a widget, lets
 * TestHost run the unique refresh work, and then reads the widget's last RemoteViews. It also
 * reads the cached payload and lastError in Repository. The title is an image, so drawsDay draws
 * the expected text with WidgetTextRenderer using the same size, color, dpi and weight arguments
 * and compares pixels with sameAs. The three tests cover a served refresh followed by a lost
 * server, a refresh started from the details screen, and no cache with no server.
 */
package com.renlenia.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Job 2: RefreshWorker through WorkManager against the stand-in server; drawn text compared as pixels. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RefreshTest {
    private val app get() = TestHost.app

    @Before fun setUp() = TestHost.start()
    @After fun tearDown() = TestHost.stop()

    /**
     * The RemoteViews last applied to the given widget id, inflated by Robolectric.
     */
    private fun view(id: Int): View = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)
    /**
     * The cast fails the test if the title holds anything but a BitmapDrawable.
     */
    private fun drawnTitle(id: Int): Bitmap =
        (view(id).findViewById<ImageView>(R.id.title_small).drawable as BitmapDrawable).bitmap
    /**
     * Text size 44dp and width 100dp scaled by density; at density 1.5 that is 66 px text in a 150
     * px box.
     */
    private fun rendered(text: String, colorRes: Int): Bitmap {
        val metrics = app.resources.displayMetrics
        return WidgetTextRenderer.render(
            app, text, metrics.density * 44f, app.getColor(colorRes), metrics.densityDpi,
            metrics.density * 100f, WidgetTextRenderer.Weight.TITLE
        )
    }

    /**
     * The color follows the restricted flag, so a wrong color also fails the pixel match.
     */
    private fun drawsDay(id: Int, day: DayRestriction) = drawnTitle(id).sameAs(
        rendered(day.titleText(), if (day.restricted) R.color.widget_text_restricted else R.color.widget_text_free)
    )

    @Test fun refreshDrawsServedTodayThenKeepsCacheWithBannerWhenServerIsGone() {
        val server = TestHost.serve()
        val id = TestHost.placeWidget()
        TestHost.awaitRefresh()
        val today = Repository.loadPayload(app)!!.dayOf(Repository.today())!!
        // A null lastError means the last fetch succeeded.
        assertNull(Repository.lastError(app))
        assertTrue(drawsDay(id, today))
        assertEquals(View.GONE, view(id).findViewById<View>(R.id.error_banner).visibility)

        server.stop(0)
        TestHost.send(Intent(WidgetUpdater.ACTION_REFRESH))
        TestHost.awaitRefresh()
        // A failed refresh keeps the cached payload, and today still draws from it.
        assertNotNull(Repository.loadPayload(app)?.dayOf(Repository.today()))
        assertTrue(drawsDay(id, today))
        val banner = view(id).findViewById<TextView>(R.id.error_banner)
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals("刷新失败 · 当前展示缓存", banner.text.toString())
    }

    @Test fun refreshButtonReloadsWeekAndRefreshesWidget() {
        // Caching today, shown as 旧数据, means placing the widget queues no work, as the next
        // assertion checks.
        Repository.savePayload(app, Repository.today(), listOf(DayRestriction(Repository.today(), false, emptyList(), "旧数据")))
        val id = TestHost.placeWidget()
        assertTrue(TestHost.refreshWork().isEmpty())
        val details = Robolectric.buildActivity(DetailsActivity::class.java).setup().get()
        TestHost.idleUntil { details.findViewById<TextView>(R.id.btn_week_refresh).text == "刷新" }

        TestHost.serve()
        details.findViewById<View>(R.id.btn_refresh).performClick()
        TestHost.awaitRefresh()
        // Seven rows coming back signals that the week reload has finished.
        TestHost.idleUntil { details.findViewById<ViewGroup>(R.id.week_rows).childCount == 7 }
        val today = Repository.loadPayload(app)!!.dayOf(Repository.today())!!
        // A null display shows that the server's day replaced the seeded 旧数据 one.
        assertNull(today.display)
        assertTrue(drawsDay(id, today))
    }

    @Test fun noCacheAndNoServerReadsFetchFailed() {
        TestHost.serve().stop(0)
        val id = TestHost.placeWidget()
        TestHost.awaitRefresh()
        assertNotNull(Repository.lastError(app))
        // With no payload the title reads 获取失败 in the primary color, and no banner is shown
        // because there is no cache to label.
        assertTrue(drawnTitle(id).sameAs(rendered("获取失败", R.color.widget_text_primary)))
        assertEquals(View.GONE, view(id).findViewById<View>(R.id.error_banner).visibility)
    }
}
