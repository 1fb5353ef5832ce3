package com.example.configuradorcameras

/**
 * Result of comparing the camera's firmware marker with the recommended version; warningMessage
 * is set exactly when isOutdated is true.
 */
data class FirmwareVersionCheck(
    val currentVersion: String?,
    val targetVersion: String?,
    val isOutdated: Boolean,
    val warningMessage: String?
)
