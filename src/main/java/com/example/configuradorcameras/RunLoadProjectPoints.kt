/*
 * Reselects a project from cached data alone, matching the cache branch of runLoadProjectForCcv
 * but keeping the previous researcher when the given one is blank.
 */
package com.example.configuradorcameras

import kotlinx.coroutines.flow.update

/**
 * Loads only from the local cache, with no network; isLoading and successMessage are left untouched.
 */
internal suspend fun SyncViewModel.runLoadProjectPoints(
    researcherId: String,
    projectId: String
) {
    try {
        val normalizedResearcherId = researcherId.trim()
        val cachedProjects = syncRepository.getCachedProjects()
        val cachedProject = cachedProjects.firstOrNull { it.id == projectId }
        val cachedPoints = syncRepository.getCachedPoints(projectId)
        val cachedPointsForResearcher = syncRepository.getCachedPointsForResearcher(projectId, normalizedResearcherId)

        _uiState.update {
            // Unlike runLoadProjectForCcv, a blank researcher id keeps the current
            // selectedResearcherId instead of setting it to null.
            it.copy(
                selectedProjectId = projectId,
                selectedResearcherId = normalizedResearcherId.ifBlank { it.selectedResearcherId },
                selectedProject = cachedProject,
                installationPoints = cachedPointsForResearcher.points,
                downloadedProjectIds = if (cachedPoints.isNotEmpty()) {
                    it.downloadedProjectIds + projectId
                } else {
                    it.downloadedProjectIds
                }
            )
        }
        refreshProjectMapCacheStatuses(setOf(projectId))
    } catch (e: Exception) {
        // Any exception in the try block, including one from the map cache refresh, ends here as
        // an error message; state already updated stays as it is.
        _uiState.update { it.copy(errorMessage = "Erro ao carregar pontos: ${e.message}") }
    }
}
