package com.example.configuradorcameras

private const val DEFAULT_CAMERA_IP = "192.168.80.1"

private const val DEFAULT_OSD_TEMPLATE = "~FTR-%d.%m.%y-%H:%M:%S~"

private const val RECORDINGS_ROOT_PATH = "/mnt/mmcblk0p1"

private const val DEFAULT_SSID_PATTERN = "{osd2}"

private const val DEFAULT_WIFI_TIMEOUT_SECONDS = 600

private const val MAJESTIC_RESTART_DELAY_MS = 5_000L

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
