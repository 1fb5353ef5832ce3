/*
 * Holds one immutable snapshot of sync state: separate busy flags for loading, uploading,
 * conference checking and clearing the local database, plus cached projects and researchers, the
 * current selection, pending uploads and optional result messages.
 */
package com.example.configuradorcameras

import com.example.configuradorcameras.models.InstallationPoint
import com.example.configuradorcameras.models.PendingSyncRecord
import com.example.configuradorcameras.models.Project
import com.example.configuradorcameras.models.Researcher

/**
 * Every field has a default, so SyncUiState() is an idle, empty state; as a data class, copy()
 * changes only the fields given.
 */
data class SyncUiState(
    val isLoading: Boolean = false,
    val isUploading: Boolean = false,
    val isCheckingSyncConference: Boolean = false,
    val isClearingLocalDatabase: Boolean = false,
    val hasLocalData: Boolean = false,
    val cachedProjects: List<Project> = emptyList(),
    val cachedResearchers: List<Researcher> = emptyList(),
    val downloadedProjectIds: Set<String> = emptySet(),
    val projectMapCacheStatuses: Map<String, ProjectOfflineMapCacheStatus> = emptyMap(),
    val selectedResearcherId: String? = null,
    val selectedProjectId: String? = null,
    val selectedProject: Project? = null,
    val installationPoints: List<InstallationPoint> = emptyList(),
    val pendingUploadsCount: Int = 0,
    val pendingSyncRecords: List<PendingSyncRecord> = emptyList(),
    val syncConferenceMessage: String? = null,
    val syncConferenceError: String? = null,
    val successMessage: String? = null,
    val errorMessage: String? = null
)
