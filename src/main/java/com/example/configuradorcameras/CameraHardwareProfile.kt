/*
 * Defines the known camera models with their labels and firmware asset names, and picks the model
 * from the camera's wlandev value. The constants below hold the 2.0-specific paths, Wi-Fi timeout
 * and fallback IP.
 */
package com.example.configuradorcameras

enum class CameraHardwareProfile(
    val displayName: String,
    val shortLabel: String,
    val firmwareAssetName: String?
) {
    /**
     * This is the only profile without a firmware asset.
     */
    UNKNOWN(
        displayName = "Câmera desconhecida",
        shortLabel = "Desconhecida",
        firmwareAssetName = null
    ),
    CAMERA_1_7(
        displayName = "Câmera 1.7",
        shortLabel = "1.7",
        firmwareAssetName = "rootfs.squashfs.gk7205v200"
    ),
    CAMERA_2_0(
        displayName = "Câmera 2.0",
        shortLabel = "2.0",
        firmwareAssetName = "rootfs.squashfs.rtl8733bu-gk7205v200-camhi"
    );

    val configuresAlwaysOn: Boolean
        get() = this == CAMERA_1_7

    val requiresFirmwareMarkerCheck: Boolean
        get() = this == CAMERA_2_0

    companion object {
        /**
         * Only an exact, case-insensitive match after trimming gives CAMERA_2_0, for example "
         * RTL8733BU-GK7205V200-CAMHI ". Null or any other value gives CAMERA_1_7, so UNKNOWN is
         * never returned from here.
         */
        fun fromWlanDev(rawValue: String?): CameraHardwareProfile {
            return if (rawValue?.trim().equals(CAMERA_2_0_WLANDEV, ignoreCase = true)) {
                CAMERA_2_0
            } else {
                CAMERA_1_7
            }
        }
    }
}

const val CAMERA_2_0_WLANDEV = "rtl8733bu-gk7205v200-camhi"

const val CAMERA_2_0_FIRMWARE_MARKER_PATH = "/etc/firmware2.0"

const val CAMERA_2_0_OVERLAY_ETC_DIR = "/overlay/root/etc"

const val CAMERA_2_0_OVERLAY_DROPBEAR_PATH = "/overlay/root/etc/dropbear"

const val CAMERA_2_0_OVERLAY_WIFI_TIMEOUT_FILE = "/overlay/root/etc/tempo_wifi.conf"

const val CAMERA_2_0_DEFAULT_WIFI_TIMEOUT_SECONDS = 1800

const val CAMERA_2_0_FALLBACK_IP = "192.168.88.1"
