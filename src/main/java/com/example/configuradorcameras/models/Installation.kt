/*
 * Holds one camera installation record with optional position and azimuth, photo path lists and
 * sync fields.
 */
package com.example.configuradorcameras.models

/**
 * A new instance starts with syncStatus "pending", syncedAt 0 and timestamp set to the clock in
 * milliseconds, while copy() keeps the existing timestamp.
 */
data class Installation(
    val id: String,
    val pointId: String,
    val projectId: String,
    val researcherId: String,
    val cameraIp: String,
    val osd1: String,
    val osd2: String,
    val cameraCode: String,
    val batteryCode: String,
    val serviceType: String,
    val latitude: Double?,
    val longitude: Double?,
    val azimuth: Float?,
    val photoUrls: List<String> = emptyList(), // Rutas locales o remotas de las fotos
    val localPhotosPaths: List<String> = emptyList(),
    val syncStatus: String = "pending",
    val syncedAt: Long = 0,
    val timestamp: Long = System.currentTimeMillis(),
    val notes: String? = null
)
