package com.example.configuradorcameras

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Where and when a photo was taken; every value but the time may be unknown.
 */
data class PhotoMetadata(
    val latitude: Double?,
    val longitude: Double?,
    val azimuth: Float?,
    val capturedAtMillis: Long
) {
    /**
     * One line per known value, e.g. "Data: 13/12/2026 10:00:00\nLatitude: -23.5".
     */
    fun formatForDisplay(): String = buildList {
        // The date uses the device's default locale and time zone, so the same capture time reads
        // differently on devices set to other zones.
        add("Data: ${SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(Date(capturedAtMillis))}")
        latitude?.let { add("Latitude: $it") }
        longitude?.let { add("Longitude: $it") }
        // "%.1f" rounds to one decimal with the locale's separator: 123.46 may print as "123,5°",
        // while latitude and longitude always print with a dot.
        azimuth?.let { add("Bússola: ${"%.1f°".format(it)}") }
    }.joinToString("\n")
}
