package com.example.configuradorcameras.models

/**
 * One row of the pending uploads list: an installation, or an occurrence whose installationId is
 * "occurrence_<id>".
 */
data class PendingSyncRecord(
    val installationId: String,
    val projectId: String,
    val projectName: String,
    val pointCode: String,
    val pointName: String,
    val cameraCode: String,
    val serviceType: String,
    val syncStatus: String,
    val timestamp: Long
)
