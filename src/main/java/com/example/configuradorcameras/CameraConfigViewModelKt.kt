package com.example.configuradorcameras

import java.util.Locale

internal const val DEFAULT_CAMERA_IP = "192.168.80.1"

private const val DEFAULT_OSD_TEMPLATE = "~FTR-%d.%m.%y-%H:%M:%S~"

internal const val RECORDINGS_ROOT_PATH = "/mnt/mmcblk0p1"

private const val DEFAULT_SSID_PATTERN = "{osd2}"

private const val DEFAULT_WIFI_TIMEOUT_SECONDS = 600

internal const val MAJESTIC_RESTART_DELAY_MS = 5_000L

internal fun buildDefaultSsid(osd1: String, osd2: String): String {
    val normalizedOsd1 = osd1.trim()
    val normalizedOsd2 = osd2.trim()
    // When both values are blank, no SSID is produced at all, so the pattern never yields only a
    // prefix.
    if (normalizedOsd1.isEmpty() && normalizedOsd2.isEmpty()) return ""

    val raw = DEFAULT_SSID_PATTERN
        .replace("{osd1}", normalizedOsd1)
        .replace("{osd2}", normalizedOsd2)

    // Runs of dashes and spaces become one dash, e.g. osd2 "x - y" gives "x-y"; osd1 is ignored
    // while the pattern holds only {osd2}.
    val collapsedSeparators = raw.replace(Regex("[- ]+"), "-")
    val trimmed = collapsedSeparators.trim('-', ' ')
    // Input made only of separators ends up blank after trimming, and the result is empty instead
    // of a bare prefix.
    if (trimmed.isBlank()) return ""
    return ensureCameraSsidPrefix(trimmed)
}

internal fun Boolean.toShellValue(): String = if (this) "true" else "false"

internal fun buildOsdSuffix(osd1: String, osd2: String): String? {
    val parts = buildList {
        osd1.trim().takeIf { it.isNotEmpty() }?.let(::add)
        osd2.trim().takeIf { it.isNotEmpty() }?.let(::add)
    }
    // Returns null, not an empty string, so callers can tell that there is no suffix.
    if (parts.isEmpty()) return null
    return parts.joinToString("-")
}

internal fun String.singleQuoted(): String {
    // Closes the quote, emits a double-quoted quote, then reopens it, so "it's" becomes 'it'"'"'s'
    // and is passed to a POSIX shell as one literal word.
    return "'" + replace("'", "'\"'\"'") + "'"
}

private const val CAMERA_SSID_PREFIX = "FTR-"

/**
 * Adds the fixed "FTR-" prefix that every camera SSID carries, unless the value already has it.
 */
internal fun ensureCameraSsidPrefix(value: String): String {
    val trimmed = value.trim()
    return if (trimmed.startsWith(CAMERA_SSID_PREFIX, ignoreCase = true)) trimmed else CAMERA_SSID_PREFIX + trimmed
}

/**
 * The reverse of ensureCameraSsidPrefix: the part the user edits, without the fixed prefix.
 */
internal fun extractSsidSuffix(raw: String): String {
    val trimmed = raw.trim()
    return if (trimmed.startsWith(CAMERA_SSID_PREFIX, ignoreCase = true)) {
        trimmed.substring(CAMERA_SSID_PREFIX.length)
    } else {
        trimmed
    }
}

/**
 * Sizes in binary units with one decimal, e.g. 1536 gives "1,5 KB"; below 1 KB the bytes are shown
 * as they are.
 */
internal fun formatBytes(bytes: Long): String {
    if (bytes < 1024L) return "$bytes B"
    val units = listOf("KB", "MB", "GB")
    var value = bytes / 1024.0
    var unitIndex = 0
    while (value >= 1024.0 && unitIndex < units.lastIndex) {
        value /= 1024.0
        unitIndex++
    }
    return String.format(Locale("pt", "BR"), "%.1f %s", value, units[unitIndex])
}
