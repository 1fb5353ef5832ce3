package com.example.configuradorcameras

/**
 * The values the app last applied to the camera, kept on the camera as JSON so a later connection
 * shows them again. A null field means the app never set it.
 */
data class CameraPersistentConfig(
    val osd1: String? = null,
    val osd2: String? = null,
    val ssid: String? = null,
    val wifiTimeoutSeconds: Int? = null,
    val mirrorEnabled: Boolean? = null,
    val flipVideo: Boolean? = null,
)
