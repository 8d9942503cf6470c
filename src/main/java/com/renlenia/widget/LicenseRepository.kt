/*
 * Supplies a device identifier, using ANDROID_ID first, then the value stored in the private
 * "license" preferences, then a newly generated UUID.
 */
package com.renlenia.widget

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.util.UUID

object LicenseRepository {
    private const val PREFS = "license"
    private const val KEY_DEVICE_ID = "device_id"

    fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 设备标识：优先系统 ANDROID_ID，其次本地缓存，最后本地生成 UUID */
    fun deviceId(ctx: Context): String {
        var did = try {
            Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
                ?.takeIf { it.isNotBlank() }
        } catch (_: Exception) { null }

        // 兜底：本地缓存
        if (did.isNullOrEmpty()) {
            val cached = prefs(ctx).getString(KEY_DEVICE_ID, null)
            if (!cached.isNullOrEmpty()) return cached
            // A generated ID is the UUID's 32 hex digits with the dashes removed; once stored, it
            // is reused whenever ANDROID_ID is unavailable.
            did = UUID.randomUUID().toString().replace("-", "")
        }
        // A system ANDROID_ID is written here too, replacing any value stored earlier.
        prefs(ctx).edit().putString(KEY_DEVICE_ID, did).apply()
        return did
    }
}
