/*
 * Draws single-line text into a bitmap sized exactly to it. Each run of digits or non-digits gets
 * its own font and Paint, and typefaces come from a shared cache. Text wider than the limit is
 * scaled down by one factor before the bitmap is sized from the combined font metrics.
 */
package com.renlenia.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.util.DisplayMetrics
import kotlin.math.ceil

object WidgetTextRenderer {
    private const val ASSET_FONT_REGULAR = "fonts/widget_font.otf"
    private const val ASSET_FONT_BLACK = "fonts/widget_font_black.otf"
    private const val ASSET_FONT_NUM = "fonts/widget_font_num.ttf"

    /**
     * Keyed by asset path and shared across calls; the second lookup under the lock keeps two
     * threads from both loading the same asset.
     */
    private val cache = HashMap<String, Typeface>()

    // Loads a font from assets once; falls back to the default typeface if loading fails.
    private fun typeface(ctx: Context, asset: String): Typeface {
        cache[asset]?.let { return it }
        synchronized(this) {
            cache[asset]?.let { return it }
            val tf = try {
                Typeface.createFromAsset(ctx.assets, asset)
            } catch (_: Exception) {
                Typeface.DEFAULT
            }
            // A failed load is cached as the default typeface, so a missing asset is not retried.
            cache[asset] = tf
            return tf
        }
    }

    private class Run(val asset: String, val text: String)

    /**
     * REGULAR and BLACK use one font for every run; TITLE uses the numeral font for digits and the
     * black font for everything else.
     */
    enum class Weight { TITLE, BLACK, REGULAR }

    fun render(
        ctx: Context,
        text: String,
        textSizePx: Float,
        color: Int,
        densityDpi: Int,
        maxWidthPx: Float = Float.MAX_VALUE,
        weight: Weight = Weight.REGULAR,
    ): Bitmap {
        // Split the text into runs of digits and non-digits so each run can use its own font.
        val runs = ArrayList<Run>()
        var i = 0
        val n = text.length
        while (i < n) {
            val isDigit = text[i].isDigit()
            // For example, "A12b" as TITLE gives runs "A" (black), "12" (numeral) and "b" (black).
            // Other weights still split it into three runs, all in the same font.
            val asset = when {
                weight == Weight.REGULAR -> ASSET_FONT_REGULAR
                weight == Weight.BLACK -> ASSET_FONT_BLACK
                !isDigit -> ASSET_FONT_BLACK
                else -> ASSET_FONT_NUM
            }
            var j = i
            while (j < n && text[j].isDigit() == isDigit) j++
            runs.add(Run(asset, text.substring(i, j)))
            i = j
        }
        // Reached only for empty text, so a paint and font metrics still exist to give the bitmap
        // a height.
        if (runs.isEmpty()) runs.add(Run(ASSET_FONT_REGULAR, text))

        val paints = runs.map { run ->
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                typeface = typeface(ctx, run.asset)
                this.color = color
                textSize = textSizePx
                if (weight == Weight.TITLE && run.asset != ASSET_FONT_NUM) {
                    letterSpacing = 0.01f
                }
            }
        }

        // Shrink the text proportionally when it is wider than the allowed width.
        var size = textSizePx
        var totalWidth = measureAt(runs, paints)
        if (totalWidth > maxWidthPx && maxWidthPx > 0f) {
            // For example, width 300 with a limit of 200 gives factor 0.667, so size 30 becomes
            // 20. The re-measure sizes the bitmap from the actual new width.
            val factor = maxWidthPx / totalWidth
            size *= factor
            paints.forEach { it.textSize = size }
            totalWidth = measureAt(runs, paints)
        }

        // Ascent is negative, so this keeps the highest ascent and lowest descent across all run
        // fonts, which makes every run fit vertically.
        var minAscent = 0f
        var maxDescent = 0f
        paints.forEach { p ->
            val fm = p.fontMetrics
            if (fm.ascent < minAscent) minAscent = fm.ascent
            if (fm.descent > maxDescent) maxDescent = fm.descent
        }

        // Bitmap.createBitmap rejects zero dimensions, which empty text would otherwise produce.
        val w = ceil(totalWidth).toInt().coerceAtLeast(1)
        val h = ceil(maxDescent - minAscent).toInt().coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        bmp.density = densityDpi.coerceAtLeast(DisplayMetrics.DENSITY_DEFAULT)
        val canvas = Canvas(bmp)
        var x = 0f
        runs.forEachIndexed { idx, run ->
            canvas.drawText(run.text, x, -minAscent, paints[idx])
            x += paints[idx].measureText(run.text)
        }
        return bmp
    }

    /**
     * Sums each run's width with its own paint; p must be index-aligned with runs.
     */
    private fun measureAt(runs: List<Run>, p: List<Paint>): Float {
        var acc = 0f
        runs.indices.forEach { acc += p[it].measureText(runs[it].text) }
        return acc
    }
}
