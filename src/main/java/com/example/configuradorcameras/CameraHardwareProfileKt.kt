package com.example.configuradorcameras

/**
 * This must equal the suffix of CAMERA_2_0's firmware asset name, since detection and the firmware
 * choice both depend on it.
 */
const val CAMERA_2_0_WLANDEV = "rtl8733bu-gk7205v200-camhi"

const val CAMERA_2_0_FIRMWARE_MARKER_PATH = "/etc/firmware2.0"

const val CAMERA_2_0_OVERLAY_ETC_DIR = "/overlay/root/etc"

const val CAMERA_2_0_OVERLAY_DROPBEAR_PATH = "/overlay/root/etc/dropbear"

const val CAMERA_2_0_OVERLAY_WIFI_TIMEOUT_FILE = "/overlay/root/etc/tempo_wifi.conf"

/**
 * Three times the default of 600 seconds used elsewhere.
 */
const val CAMERA_2_0_DEFAULT_WIFI_TIMEOUT_SECONDS = 1800

const val CAMERA_2_0_FALLBACK_IP = "192.168.88.1"
