package com.example.configuradorcameras.models

// Modelo para el estado de sincronización
data class SyncStatus(
    val isOnline: Boolean = false,
    val lastSyncAt: Long = 0,
    val pendingUploads: Int = 0,
    val isSyncing: Boolean = false,
    val syncMessage: String? = null,
    val syncError: String? = null
)
