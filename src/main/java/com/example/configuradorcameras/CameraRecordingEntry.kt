package com.example.configuradorcameras

/**
 * One entry of a recordings folder on the camera's SD card; path is the full path on the camera.
 */
data class CameraRecordingEntry(val path: String, val isDirectory: Boolean)
