/*
 * Pairs a detected hardware profile with the raw wlandev value, which may be null.
 */
package com.example.configuradorcameras

data class CameraHardwareDetection(
    val profile: CameraHardwareProfile,
    val wlandev: String?
)
