/*
 * Builds one home-screen widget view from the cached payload, today's date, the current theme and
 * a size class, and pushes it to every placed instance. updateAll asks AppWidgetManager for the
 * instance ids and hands them one RemoteViews from buildRoot. buildRoot picks the title, status,
 * date and colour from one of three data states, then fills exactly one of three containers with
 * text drawn as bitmaps. finish runs last on every path and adds the tap action and the error
 * banner.
 */
package com.renlenia.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews

import androidx.core.content.ContextCompat

/**
 * 渲染入口：根据缓存、日期、当前主题与 widget 尺寸档位组装 RemoteViews。
 */
object WidgetUpdater {

    /** 0:00 自刷新 action */
    const val ACTION_MIDNIGHT = "com.renlenia.widget.ACTION_MIDNIGHT"

    /** 刷新 action */
    const val ACTION_REFRESH = "com.renlenia.widget.ACTION_REFRESH"

    /**
     * Identifies RestrictionWidgetProvider's instances, so updateAll only redraws widgets owned by
     * that provider.
     */
    fun providerComponent(ctx: Context): ComponentName =
        ComponentName(ctx, RestrictionWidgetProvider::class.java)

    /** 给所有已添加 widget 实例全量重画。 */
    fun updateAll(ctx: Context) {
        val mgr = AppWidgetManager.getInstance(ctx)
        // Every id gets the same RemoteViews, so all instances share one size class read from
        // Repository rather than their own dimensions.
        val ids = mgr.getAppWidgetIds(providerComponent(ctx))
        // With no placed instances this returns before any payload load or bitmap rendering.
        if (ids.isEmpty()) return
        mgr.updateAppWidget(ids, buildRoot(ctx))
    }

    private fun buildRoot(ctx: Context): RemoteViews {
        val views = RemoteViews(ctx.packageName, R.layout.widget_root)

        val theme = ThemeManager.current(ctx)
        val payload = Repository.loadPayload(ctx)
        val today = Repository.today()
        // Null either when nothing is cached or when the cached payload has no entry for today.
        val todayEntry = payload?.dayOf(today)

        val monthDay = "${today.monthValue}月${today.dayOfMonth}日"
        // dayOfWeek.value runs from 1 (Monday) to 7 (Sunday), so subtracting 1 indexes the
        // seven-item list; Sunday gives 7 - 1 = 6, which is "日".
        val weekday = "周" + listOf("一", "二", "三", "四", "五", "六", "日")[today.dayOfWeek.value - 1]

        // 尺寸档位：3 为迷你，0 为小号，其余为大号
        val sizeClass = Repository.sizeClass(ctx)
        val isTiny = sizeClass == Repository.SIZE_TINY
        val isSmall = sizeClass == Repository.SIZE_SMALL

        val titleText: String
        val subText: String
        val subDate: String
        val titleColorRes: Int

        // Three states: today's entry exists, a payload exists but lacks today, or no payload at
        // all. Only the first state sets subDate and uses the restricted or free colour.
        if (todayEntry != null) {
            titleText = todayEntry.titleText()
            subText = if (todayEntry.restricted) "今日限行" else "不限行"
            // The tiny layout never shows the date.
            subDate = if (isTiny) "" else monthDay
            titleColorRes = if (todayEntry.restricted) theme.restrictedColorRes else theme.freeColorRes
        } else if (payload != null) {
            titleText = "数据缺失"
            subText = if (isTiny) "" else "数据缺失"
            subDate = ""
            titleColorRes = theme.titleColorRes
        } else {
            titleText = "获取失败"
            subText = if (isTiny) "" else "获取失败"
            subDate = ""
            titleColorRes = theme.titleColorRes
        }

        views.setInt(R.id.widget_root, "setBackgroundResource", theme.widgetBgRes)

        // 字号与宽度按 dp 乘以真实屏幕密度换算为像素
        val realDensity = ctx.resources.displayMetrics.density
        val dpi = ctx.resources.displayMetrics.densityDpi
        val titleColor = ContextCompat.getColor(ctx, titleColorRes)
        val subColor = ContextCompat.getColor(ctx, theme.subColorRes)
        val dotOn = ContextCompat.getColor(ctx, theme.dotOnColorRes)
        val dotOff = ContextCompat.getColor(ctx, theme.dotOffColorRes)

        // Exactly one container is visible, and anything other than tiny or small falls through to
        // the large layout.
        views.setViewVisibility(R.id.container_tiny, if (isTiny) View.VISIBLE else View.GONE)
        views.setViewVisibility(R.id.container_small, if (isSmall) View.VISIBLE else View.GONE)
        views.setViewVisibility(R.id.container_large, if (!isTiny && !isSmall) View.VISIBLE else View.GONE)

        if (isTiny) {
            // Text goes in as bitmaps with pixel sizes. At density 2.0 the tiny title is 38 × 2.0
            // = 76 px, with a width of 88 × 2.0 = 176 px.
            views.setImageViewBitmap(
                R.id.title_tiny,
                WidgetTextRenderer.render(
                    ctx,
                    titleText,
                    38f * realDensity,
                    titleColor,
                    dpi,
                    realDensity * 88f,
                    WidgetTextRenderer.Weight.TITLE
                )
            )
            // subText is empty only for tiny in the two fallback states, so the row is hidden
            // there instead of showing a stale bitmap.
            if (subText.isNotEmpty()) {
                views.setImageViewBitmap(
                    R.id.sub_tiny,
                    WidgetTextRenderer.render(
                        ctx, subText, realDensity * 9f, subColor, dpi, realDensity * 88f,
                        WidgetTextRenderer.Weight.REGULAR
                    )
                )
                views.setViewVisibility(R.id.sub_tiny, View.VISIBLE)
            } else {
                views.setViewVisibility(R.id.sub_tiny, View.GONE)
            }
            return finish(views, ctx, theme)
        }

        if (isSmall) {
            views.setImageViewBitmap(
                R.id.title_small,
                WidgetTextRenderer.render(
                    ctx,
                    titleText,
                    realDensity * 44f,
                    titleColor,
                    dpi,
                    realDensity * 100f,
                    WidgetTextRenderer.Weight.TITLE
                )
            )
            // For non-tiny sizes subText is never empty, so the small status row needs no
            // visibility check.
            views.setImageViewBitmap(
                R.id.sub_small,
                WidgetTextRenderer.render(
                    ctx, subText,
                    realDensity * 12f, subColor, dpi, realDensity * 110f,
                    WidgetTextRenderer.Weight.BLACK
                )
            )
            // subDate is non-empty only when today's entry exists.
            if (subDate.isNotEmpty()) {
                views.setImageViewBitmap(
                    R.id.sub_date_small,
                    WidgetTextRenderer.render(
                        ctx, subDate, realDensity * 10f, subColor, dpi, realDensity * 110f,
                        WidgetTextRenderer.Weight.REGULAR
                    )
                )
                views.setViewVisibility(R.id.sub_date_small, View.VISIBLE)
            } else views.setViewVisibility(R.id.sub_date_small, View.GONE)
            // The three dots are fixed, with only the middle one lit, whatever the data state.
            views.setViewVisibility(R.id.dots_small, View.VISIBLE)
            views.setInt(R.id.dot0_small, "setColorFilter", dotOff)
            views.setInt(R.id.dot1_small, "setColorFilter", dotOn)
            views.setInt(R.id.dot2_small, "setColorFilter", dotOff)
            return finish(views, ctx, theme)
        }

        views.setImageViewBitmap(
            R.id.title_large,
            WidgetTextRenderer.render(
                ctx,
                titleText,
                realDensity * 58f,
                titleColor,
                dpi,
                realDensity * 210f,
                WidgetTextRenderer.Weight.TITLE
            )
        )
        if (subText.isNotEmpty()) {
            views.setImageViewBitmap(
                R.id.status_large,
                WidgetTextRenderer.render(
                    ctx, subText,
                    realDensity * 14f, subColor, dpi, realDensity * 210f,
                    WidgetTextRenderer.Weight.BLACK
                )
            )
            views.setViewVisibility(R.id.status_large, View.VISIBLE)
        } else views.setViewVisibility(R.id.status_large, View.GONE)
        // Joins date and weekday, for example "5月12日 · 周一". It stays empty in the fallback states,
        // which hides the large date row.
        val fullSubDate = (if (subDate.isNotEmpty()) "$subDate · $weekday" else "")
        if (fullSubDate.isNotEmpty()) {
            views.setImageViewBitmap(
                R.id.date_large,
                WidgetTextRenderer.render(ctx, fullSubDate, realDensity * 12f, subColor, dpi, realDensity * 210f,
                    WidgetTextRenderer.Weight.REGULAR)
            )
            views.setViewVisibility(R.id.date_large, View.VISIBLE)
        } else views.setViewVisibility(R.id.date_large, View.GONE)
        views.setViewVisibility(R.id.dots_large, View.VISIBLE)
        views.setInt(R.id.dot0_large, "setColorFilter", dotOff)
        views.setInt(R.id.dot1_large, "setColorFilter", dotOn)
        views.setInt(R.id.dot2_large, "setColorFilter", dotOff)
        return finish(views, ctx, theme)
    }

    /**
     * Shared tail for all three layouts: wires the tap target and decides the error banner.
     */
    private fun finish(views: RemoteViews, ctx: Context, theme: ThemeDef): RemoteViews {
        val intent = Intent(ctx, DetailsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent across redraws.
        // FLAG_IMMUTABLE keeps the intent from being altered by whoever fires it.
        val pi = PendingIntent.getActivity(
            ctx, 1, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.widget_root, pi)

        // The payload is loaded again here instead of being passed from buildRoot.
        val payload = Repository.loadPayload(ctx)
        val hasError = Repository.lastError(ctx) != null
        // The banner shows only when a cached payload exists and an error was recorded. With no
        // payload, the title already reads "获取失败", so a banner would repeat it.
        if (payload == null || !hasError) {
            views.setViewVisibility(R.id.error_banner, View.GONE)
        } else {
            views.setViewVisibility(R.id.error_banner, View.VISIBLE)
            views.setTextViewText(R.id.error_banner, "刷新失败 · 当前展示缓存")
            // Reuses the theme's restricted colour so the banner stands out from normal text.
            views.setTextColor(R.id.error_banner, ContextCompat.getColor(ctx, theme.restrictedColorRes))
        }
        return views
    }
}
