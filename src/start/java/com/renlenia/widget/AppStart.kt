/*
 * Drives the app as a device would under Robolectric, then prints and saves what a user would see.
 * start initialises WorkManager through TestHost and launches the activity named by the launcher
 * intent. It places a widget and waits for its refresh, and only then reads the details screen and
 * the widget's RemoteViews. Text goes to stdout. save lays out a view at a fixed width and writes
 * it as a PNG into target/.
 */
package com.renlenia.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The start: Robolectric plays Android. Does the host's part (process start, launcher, home screen)
 * and prints what the details screen and the widget show; writes both as PNGs under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        val app = TestHost.app
        TestHost.start()

        // The class comes from the manifest's launcher entry, not a fixed name; the !! fails the
        // run when none is declared.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<Activity>
        // setup() runs create, start and resume, so the views exist before being read.
        val activity = Robolectric.buildActivity(cls, launch).setup().get()

        val widgets = AppWidgetManager.getInstance(app)
        // Placing a widget sends APPWIDGET_UPDATE; awaitRefresh then waits for the unique refresh
        // work to finish.
        val widgetId = TestHost.placeWidget()
        TestHost.awaitRefresh()
        // The pause lets work on other threads post its results, and idle then runs them on the
        // main looper before anything is read.
        Thread.sleep(300)
        TestHost.idle()

        fun text(id: Int) = activity.findViewById<TextView>(id).text
        println("== 详情页 ==")
        println(text(R.id.page_title).toString() + " | " + text(R.id.page_subtitle))
        println(text(R.id.week_range))
        println(text(R.id.week_meta))
        // One line per child row: weekday, date and number, joined by two spaces.
        val rows = activity.findViewById<ViewGroup>(R.id.week_rows)
        for (i in 0 until rows.childCount) {
            val r = rows.getChildAt(i)
            println("  " + listOf(R.id.day_weekday, R.id.day_date, R.id.day_number)
                .joinToString("  ") { r.findViewById<TextView>(it).text })
        }
        val themes = activity.findViewById<ViewGroup>(R.id.theme_grid)
        for (i in 0 until themes.childCount) {
            val r = themes.getChildAt(i)
            println("  主题 " + r.findViewById<TextView>(R.id.theme_name).text + " " +
                r.findViewById<TextView>(R.id.theme_current_mark).text)
        }
        println("  按钮 " + listOf(R.id.btn_add_widget, R.id.btn_refresh, R.id.btn_guide, R.id.btn_feedback)
            .joinToString(" / ") { activity.findViewById<Button>(it).text })

        // Only the most recent dialog, if one opened during startup.
        ShadowAlertDialog.getLatestAlertDialog()?.let { println("  弹窗 " + shadowOf(it).title) }

        val widget = shadowOf(widgets).getViewFor(widgetId)
        // Keeps the names of the VISIBLE size containers only; a widget showing just
        // container_small prints [small].
        val shown = mapOf(R.id.container_large to "default", R.id.container_small to "small", R.id.container_tiny to "tiny")
            .filterKeys { widget.findViewById<View>(it).visibility == View.VISIBLE }.values
        // Derives the expected title from the cache, not from the widget: 获取失败 with no saved
        // payload, 数据缺失 when the payload lacks today.
        val today = Repository.loadPayload(app)?.let { it.dayOf(Repository.today())?.titleText() ?: "数据缺失" } ?: "获取失败"
        val banner = widget.findViewById<TextView>(R.id.error_banner)
        println("== 小组件 ==")
        println("尺寸 $shown | 标题 $today | 横幅 " + if (banner.visibility == View.VISIBLE) banner.text else "(无)")

        // Full screen width with unbounded height, so the whole scroll content is captured.
        save(activity.findViewById(R.id.details_scroll), app.resources.displayMetrics.widthPixels, "details.png")
        // A square 200dp wide; at the configured xhdpi density of 2 that is 400 by 400 pixels.
        save(widget, (200 * app.resources.displayMetrics.density).toInt(), "widget.png", square = true)
    }

    private fun save(view: View, width: Int, name: String, square: Boolean = false) {
        val unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        // square forces the height to equal the width; otherwise the view takes its natural
        // height.
        val height = if (square) View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY) else unspecified
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), height)
        // layout must follow measure before draw, or children have no positions.
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        // createBitmap throws if either measured dimension is zero.
        val bmp = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        // Relative to the working directory; the target folder must already exist or opening the
        // stream throws.
        File("target", name).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("写出 target/$name")
    }
}
