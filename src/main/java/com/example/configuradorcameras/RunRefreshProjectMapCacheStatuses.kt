/*
 * Updates the offline map cache statuses held in UI state for the given projects, leaving other
 * projects' entries in place.
 */
package com.example.configuradorcameras

import kotlinx.coroutines.flow.update

internal suspend fun SyncViewModel.runRefreshProjectMapCacheStatuses(projectIds: Set<String>) {
    try {
        // An empty set clears every stored status rather than doing nothing.
        if (projectIds.isEmpty()) {
            _uiState.update { it.copy(projectMapCacheStatuses = emptyMap()) }
            return
        }

        val statuses = syncRepository.getProjectOfflineMapCacheStatuses(projectIds)
        // For example, stored {A, B} with projectIds {B, C} and a repository result of {C} gives
        // {A, C}; B is dropped because it is filtered out and not returned.
        _uiState.update { current ->
            val mergedStatuses = current.projectMapCacheStatuses
                .filterKeys { it !in projectIds }
                .plus(statuses)
            current.copy(projectMapCacheStatuses = mergedStatuses)
        }
    } catch (e: Exception) {
        // On failure the current statuses are kept.
        _uiState.update { current ->
            current.copy(projectMapCacheStatuses = current.projectMapCacheStatuses)
        }
    }
}
