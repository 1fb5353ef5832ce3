package com.example.configuradorcameras

/**
 * Listing of one folder of the camera's recordings; entries of an earlier folder are cleared when
 * another path starts loading.
 */
data class RecordingsBrowserState(
    val currentPath: String = RECORDINGS_ROOT_PATH,
    val entries: List<CameraRecordingEntry> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null
)
