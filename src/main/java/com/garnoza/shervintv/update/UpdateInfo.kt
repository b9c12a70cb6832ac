package com.garnoza.shervintv.update

/**
 * One release as the update manifest describes it: the version it installs, where its APK lies and
 * the SHA-256 (hex) that the downloaded file must match. A mandatory release cannot be put off.
 */
data class UpdateInfo(
    val versionCode: Long,
    val versionName: String,
    val url: String,
    val sha256: String,
    val mandatory: Boolean = false,
)
