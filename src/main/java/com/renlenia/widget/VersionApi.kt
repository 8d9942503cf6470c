/*
 * Asks the update server whether a newer build exists and turns its JSON reply into a VersionInfo.
 * Every failure, whether a non-200 status, a nonzero "code" field or any thrown exception, yields
 * null rather than an error.
 */
package com.renlenia.widget

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object VersionApi {
    /**
     * Used for both the connect and the read timeout, so one call can wait about 12 seconds in
     * total.
     */
    private const val TIMEOUT_MS = 6000

    fun check(currentVersionCode: Int): VersionInfo? {
        return try {
            val url = URL("${ApiConfig.UPDATE_BASE_URL}/api/v1/version/check?channel=official&current=$currentVersionCode")
            val conn = url.openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = TIMEOUT_MS
                conn.readTimeout = TIMEOUT_MS
                conn.requestMethod = "GET"
                conn.connect()
                if (conn.responseCode != 200) return null
                val root = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                // A 200 response is still rejected unless its body carries code 0.
                if (root.optInt("code", -1) != 0) return null
                VersionInfo(
                    hasUpdate = root.optBoolean("has_update", false),
                    force = root.optBoolean("force", false),
                    versionName = if (root.isNull("version_name")) "" else root.optString("version_name"),
                    changelog = if (root.isNull("changelog")) "" else root.optString("changelog"),
                    downloadUrl = if (root.isNull("download_url")) "" else root.optString("download_url"),
                )
            } finally {
                // Runs on the early null returns too, so the connection is released on every path.
                conn.disconnect()
            }
        } catch (_: Exception) {
            null
        }
    }
}
