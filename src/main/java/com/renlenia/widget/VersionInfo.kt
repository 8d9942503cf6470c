/*
 * Holds the parsed update-check reply; the string fields are empty when the server omitted them.
 */
package com.renlenia.widget

data class VersionInfo(
    val hasUpdate: Boolean,
    val force: Boolean,
    val versionName: String,
    val changelog: String,
    val downloadUrl: String,
)
