package com.example.configuradorcameras

import java.io.File

/**
 * The update server's manifest: the newest version and where its APK is. apkUrl may be relative
 * to the manifest's own address.
 */
data class ApkUpdateManifest(
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String
)

/**
 * The manifest is returned even when no update is available, and its apkUrl has already been
 * resolved to an absolute address by checkForUpdate.
 */
data class ApkUpdateCheckResult(
    val isUpdateAvailable: Boolean,
    val manifest: ApkUpdateManifest
)

/**
 * A download that has been set up but not run yet; awaitDownload fetches url into destination.
 */
data class ApkDownloadHandle(
    val id: Long,
    val url: String,
    val destination: File
)

/**
 * percent is null while the size is unknown, and totalBytes is then -1.
 */
data class ApkDownloadProgress(
    val percent: Int?,
    val bytesDownloaded: Long,
    val totalBytes: Long
)
