package com.example.configuradorcameras.models

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The constructor order is positional for FirebaseDownloadRepository and the DAO, so fields are
 * only ever appended.
 */
@Entity(tableName = "installation_points")
data class InstallationPoint(
    @PrimaryKey
    val id: String,
    val projectId: String,
    val code: String,
    val name: String,
    val description: String?,
    val latitude: Double,
    val longitude: Double,
    val address: String?,
    val groupingId: String?,
    val type: String,
    val status: String,
    val cameraCode: String?,
    val batteryCode: String?,
    val installationDate: Long?,
    val installedBy: String?,
    val notes: String?,
    val movements: List<PointMovement> = emptyList(),
    val createdAt: Long,
    val updatedAt: Long,
    val syncedAt: Long
) : java.io.Serializable
