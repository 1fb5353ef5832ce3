/*
 * Looks up the firmware version string for a hardware profile; null means no version is set for
 * that profile or the profile is UNKNOWN.
 */
package com.example.configuradorcameras

data class FirmwareVersionCatalog(
    val camera1_7: String? = null,
    val camera2_0: String? = null
) {
    fun forProfile(profile: CameraHardwareProfile): String? {
        return when (profile) {
            CameraHardwareProfile.CAMERA_1_7 -> camera1_7
            CameraHardwareProfile.CAMERA_2_0 -> camera2_0
            CameraHardwareProfile.UNKNOWN -> null
        }
    }
}
