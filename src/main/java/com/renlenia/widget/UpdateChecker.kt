/*
 * Looks for a newer app version and only prompts the user; it never downloads anything. probe asks
 * VersionApi about the build's version code and caches the answer as JSON in the "update_check"
 * preferences, and loadCache reads that JSON back. maybeShow runs probe on the IO dispatcher, then
 * reads the cache and passes any result that has an update to showIfNeeded. showIfNeeded applies
 * the stored snooze deadline and builds the dialog, and its upgrade button opens the download link
 * through goDownload.
 */
package com.renlenia.widget

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * 更新检查（只提示，不下载）。
 *  - 后台静默探测，写入缓存；
 *  - 前台用缓存决定要不要弹窗；
 *  - 用户可选「稍后提醒」：写入本地，24h 内不再打扰；force 时忽略稍后。
 */
object UpdateChecker {

    private const val PREFS = "update_check"
    private const val KEY_SNOOZE_UNTIL = "snooze_until"
    private const val KEY_CACHED = "cached_version_info"
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day. The final L makes the result a Long.
     */
    private const val SNOOZE_MS = 24 * 60 * 60 * 1000L

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 静默触发检查并刷新缓存（接口无结果时保留旧缓存）。 */
    fun probe(ctx: Context) {
        // A null answer returns before saving, so an earlier cached result survives a failed
        // check.
        val info = VersionApi.check(BuildConfig.VERSION_CODE) ?: return
        saveCache(ctx, info)
    }

    private fun saveCache(ctx: Context, info: VersionInfo) {
        // These keys must match the ones loadCache reads.
        val obj = JSONObject()
            .put("has_update", info.hasUpdate)
            .put("force", info.force)
            .put("version_name", info.versionName)
            .put("changelog", info.changelog)
            .put("download_url", info.downloadUrl)
        prefs(ctx).edit().putString(KEY_CACHED, obj.toString()).apply()
    }

    /**
     * Returns null when nothing is cached or the stored text is not valid JSON. A missing flag
     * reads as false.
     */
    internal fun loadCache(ctx: Context): VersionInfo? {
        val raw = prefs(ctx).getString(KEY_CACHED, null) ?: return null
        return try {
            val o = JSONObject(raw)
            // Each string field goes through isNull, so a missing or JSON-null value becomes an
            // empty string instead of the text "null".
            VersionInfo(
                hasUpdate = o.optBoolean("has_update", false),
                force = o.optBoolean("force", false),
                versionName = if (o.isNull("version_name")) "" else o.optString("version_name"),
                changelog = if (o.isNull("changelog")) "" else o.optString("changelog"),
                downloadUrl = if (o.isNull("download_url")) "" else o.optString("download_url")
            )
        } catch (_: Exception) { null }
    }

    /**
     * 后台静默刷新并把结果写入缓存，
     * 之后用缓存判定是否弹窗。
     */
    fun maybeShow(activity: Activity, scope: CoroutineScope) {
        // Only probe moves to IO. The code after it, including the dialog, runs on the scope's own
        // dispatcher, so the scope must be able to touch views.
        scope.launch {
            withContext(Dispatchers.IO) { probe(activity) }
            // Even if probe failed, a result cached earlier can still lead to a prompt here.
            val info = loadCache(activity) ?: return@launch
            if (!info.hasUpdate) return@launch
            // The network call may outlast the activity, so no dialog is built for one that is
            // finishing or destroyed.
            if (activity.isFinishing || activity.isDestroyed) return@launch
            showIfNeeded(activity, info)
        }
    }

    /** 已确认 hasUpdate 时调此方法。force 时忽略稍后提醒，弹窗不可取消。 */
    internal fun showIfNeeded(activity: Activity, info: VersionInfo) {
        val now = System.currentTimeMillis()
        // The stored deadline defaults to 0, so without a snooze this check never returns early.
        // For example, tapping "稍后提醒" at time t stores t + 86,400,000, and the prompt stays silent
        // until then unless force is set.
        if (!info.force && now < prefs(activity).getLong(KEY_SNOOZE_UNTIL, 0L)) return

        val msg = buildString {
            // A blank version name is shown as "v?".
            append("最新版本 v").append(info.versionName.ifBlank { "?" })
            if (info.changelog.isNotBlank()) append("\n\n").append(info.changelog)
        }
        val builder = AlertDialog.Builder(activity)
            .setTitle("发现新版本")
            .setMessage(msg)
            .setCancelable(!info.force)
            .setPositiveButton("立即升级") { _, _ ->
                goDownload(activity, info.downloadUrl)
            }
        // A forced update gets neither a later button nor cancel support, so the upgrade button is
        // the only way to close the dialog.
        if (!info.force) {
            builder.setNegativeButton("稍后提醒") { d, _ ->
                prefs(activity).edit().putLong(KEY_SNOOZE_UNTIL, System.currentTimeMillis() + SNOOZE_MS).apply()
                d.dismiss()
            }
        }
        builder.show()
    }

    /**
     * 「立即升级」跳转官网下载页。download_url 为空时给出明确提示，
     * 无法打开页面时同样提示。
     */
    private fun goDownload(ctx: Context, downloadUrl: String) {
        // A blank link cannot be opened, so the user sees a toast instead.
        if (downloadUrl.isBlank()) {
            Toast.makeText(ctx, "官网下载地址暂未配置，请稍后再试", Toast.LENGTH_LONG).show()
            return
        }
        try {
            // FLAG_ACTIVITY_NEW_TASK lets the view intent start even when ctx is not an activity.
            ctx.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (_: Exception) {
            // This covers failures such as no installed app being able to handle the link.
            Toast.makeText(ctx, "无法打开下载页面，请稍后重试", Toast.LENGTH_LONG).show()
        }
    }
}
