package com.example.configuradorcameras

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A queued report; it is deleted once Pushover or e-mail has accepted it.
 */
@Entity(tableName = "notifications")
data class Notification(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val token: String,
    val user: String,
    val title: String,
    val message: String,
    val priority: Int,
    val imageFileName: String,
    val timestamp: String,
    val cameraIp: String? = null,
    val rawSettingsJson: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val azimuth: Float? = null
)
