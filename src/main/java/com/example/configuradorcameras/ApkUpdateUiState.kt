package com.example.configuradorcameras

import java.io.File

/**
 * Stages of the app self-update; IDLE until the first check.
 */
enum class ApkUpdateStatusType {
    IDLE,
    CHECKING,
    AVAILABLE,
    UP_TO_DATE,
    ERROR,
    /**
     * On the screen, DOWNLOADING disables both the check and the download buttons, while CHECKING
     * disables only the check button.
     */
    DOWNLOADING,
    READY_TO_INSTALL,
    INSTALLING
}

/**
 * Self-update state; totalBytes is null while the download size is unknown.
 */
data class ApkUpdateUiState(
    val status: ApkUpdateStatusType = ApkUpdateStatusType.IDLE,
    val manifest: ApkUpdateManifest? = null,
    val error: String? = null,
    val pendingFile: File? = null,
    val downloadPercent: Int? = null,
    val downloadedBytes: Long? = null,
    val totalBytes: Long? = null,
    val downloadId: Long? = null
)
