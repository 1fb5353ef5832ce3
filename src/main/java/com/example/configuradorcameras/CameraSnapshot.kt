/*
 * Holds one read of a camera's state: the full JSON config alongside nullable typed settings.
 */
package com.example.configuradorcameras

import com.google.gson.JsonObject

data class CameraSnapshot(
    val config: JsonObject,
    val wifiTimeoutSeconds: Int?,
    val rawWifiTimeout: String?,
    val ssid: String?,
    val osdTemplate: String?,
    val mirror: Boolean?,
    val flip: Boolean?,
    val videoBitrate: Int?,
    val videoFps: Int?,
    val videoCodec: String?,
    val persistentConfig: CameraPersistentConfig?,
)
