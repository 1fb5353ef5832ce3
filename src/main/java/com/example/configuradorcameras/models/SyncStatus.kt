package com.example.configuradorcameras.models

// Modelo para el estado de sincronización
data class SyncStatus(
    val isOnline: Boolean = false,
    val lastSyncAt: Long = 0,
    val pendingUploads: Int = 0,
    val isSyncing: Boolean = false,
    val syncMessage: String? = null,
    val syncError: String? = null,
    val message: String? = null,
    val error: String? = null,
    val lastError: String? = null,
    val hasError: Boolean = false,
    val lastProjectsDownloadTime: Long = 0,
    val lastSyncTime: Long = 0,
    val pendingOperations: Int = 0
)
