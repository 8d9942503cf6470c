package com.renlenia.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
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

    private fun view(id: Int): View = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)
    private fun drawnTitle(id: Int): Bitmap =
        (view(id).findViewById<ImageView>(R.id.title_small).drawable as BitmapDrawable).bitmap
    private fun rendered(text: String, colorRes: Int): Bitmap {
        val metrics = app.resources.displayMetrics
        return WidgetTextRenderer.render(
            app, text, metrics.density * 44f, app.getColor(colorRes), metrics.densityDpi,
            metrics.density * 100f, WidgetTextRenderer.Weight.TITLE
        )
    }

    @Test fun refreshDrawsServedTodayThenKeepsCacheWithBannerWhenServerIsGone() {
        val server = TestHost.serve()
        val id = TestHost.placeWidget()
        TestHost.awaitRefresh()
        val today = Repository.loadPayload(app)!!.dayOf(Repository.today())!!
        assertNull(Repository.lastError(app))
        val color = if (today.restricted) R.color.widget_text_restricted else R.color.widget_text_free
        assertTrue(drawnTitle(id).sameAs(rendered(today.titleText(), color)))
        assertEquals(View.GONE, view(id).findViewById<View>(R.id.error_banner).visibility)

        server.stop(0)
        TestHost.send(Intent(WidgetUpdater.ACTION_REFRESH))
        TestHost.awaitRefresh()
        assertNotNull(Repository.loadPayload(app)?.dayOf(Repository.today()))
        assertTrue(drawnTitle(id).sameAs(rendered(today.titleText(), color)))
        val banner = view(id).findViewById<TextView>(R.id.error_banner)
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals("刷新失败 · 当前展示缓存", banner.text.toString())
    }

    @Test fun noCacheAndNoServerReadsFetchFailed() {
        TestHost.serve().stop(0)
        val id = TestHost.placeWidget()
        TestHost.awaitRefresh()
        assertNotNull(Repository.lastError(app))
        assertTrue(drawnTitle(id).sameAs(rendered("获取失败", R.color.widget_text_primary)))
        assertEquals(View.GONE, view(id).findViewById<View>(R.id.error_banner).visibility)
    }
}
