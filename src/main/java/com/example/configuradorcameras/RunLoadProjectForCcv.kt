/*
 * Loads a project and its installation points. When online it tries the network first, and it
 * falls back to the local cache when offline or when the download fails. Both paths set the same
 * UI state fields. In both paths the installation points come from the cache filtered by
 * researcher, even after a successful download. Each successful path ends by refreshing the map
 * cache status for this project only. When there is neither a cached project nor any cached
 * points, it sets an error and stops.
 */
package com.example.configuradorcameras

import kotlinx.coroutines.flow.update

internal suspend fun SyncViewModel.runLoadProjectForCcv(
    researcherId: String,
    projectId: String
) {
    // Trimmed once and reused for the cache query and the state; a blank result is stored as null
    // in selectedResearcherId.
    val normalizedResearcherId = researcherId.trim()
    // Clears earlier messages so a stale success or error is not shown alongside the new load.
    _uiState.update {
        it.copy(
            isLoading = true,
            errorMessage = null,
            successMessage = null
        )
    }

    // Carried into the fallback path: a non-null value means a download was tried and failed,
    // which changes both messages set below.
    var lastOnlineError: Throwable? = null
    if (isOnline()) {
        val onlineResult = syncRepository.downloadProjectWithPoints(projectId)
        if (onlineResult.isSuccess) {
            val payload = onlineResult.getOrNull()
            // Read from the cache after the download call; the whole-project list only decides
            // whether the project counts as downloaded, while the researcher-filtered result
            // supplies the points shown.
            val cachedOfflinePoints = syncRepository.getCachedPoints(projectId)
            val cachedOfflinePointsForResearcher =
                syncRepository.getCachedPointsForResearcher(projectId, normalizedResearcherId)
            _uiState.update {
                it.copy(
                    isLoading = false,
                    selectedProjectId = projectId,
                    selectedResearcherId = normalizedResearcherId.ifBlank { null },
                    selectedProject = payload?.project,
                    installationPoints = cachedOfflinePointsForResearcher.points,
                    downloadedProjectIds = if (cachedOfflinePoints.isNotEmpty()) {
                        it.downloadedProjectIds + projectId
                    } else {
                        it.downloadedProjectIds
                    },
                    successMessage = "Projeto '${payload?.project?.name ?: projectId}' carregado da internet com ${
                        projectPointsVisibilityMessage(cachedOfflinePointsForResearcher.points.size, cachedOfflinePointsForResearcher, normalizedResearcherId)
                    }"
                )
            }
            refreshProjectMapCacheStatuses(setOf(projectId))
            return
        }
        lastOnlineError = onlineResult.exceptionOrNull()
    }

    val cachedProjects = syncRepository.getCachedProjects()
    val cachedProject = cachedProjects.firstOrNull { it.id == projectId }
    val cachedPoints = syncRepository.getCachedPoints(projectId)
    val cachedPointsForResearcher = syncRepository.getCachedPointsForResearcher(projectId, normalizedResearcherId)

    // Fails only when both the project and its points are missing. For example, being offline with
    // no cache gives the fixed offline message, while a failed download gives the formatted
    // download error instead.
    if (cachedProject == null && cachedPoints.isEmpty()) {
        _uiState.update {
            it.copy(
                isLoading = false,
                errorMessage = lastOnlineError?.let { formatSyncError("Erro ao baixar projeto", it) }
                    ?: "Sem internet e sem dados locais desse projeto. Baixe online primeiro."
            )
        }
        return
    }

    // A cached project with no points, or points without a cached project record, still loads;
    // selectedProject may then be null.
    _uiState.update {
        it.copy(
            isLoading = false,
            selectedProjectId = projectId,
            selectedResearcherId = normalizedResearcherId.ifBlank { null },
            selectedProject = cachedProject,
            installationPoints = cachedPointsForResearcher.points,
            downloadedProjectIds = if (cachedPoints.isNotEmpty()) {
                it.downloadedProjectIds + projectId
            } else {
                it.downloadedProjectIds
            },
            successMessage = if (lastOnlineError == null) {
                "Projeto carregado do cache local com ${
                    projectPointsVisibilityMessage(cachedPointsForResearcher.points.size, cachedPointsForResearcher, normalizedResearcherId)
                }"
            } else {
                "Falha ao atualizar online. Usando dados baixados com ${
                    projectPointsVisibilityMessage(cachedPointsForResearcher.points.size, cachedPointsForResearcher, normalizedResearcherId)
                }"
            },
            errorMessage = lastOnlineError?.let { formatSyncError("Erro ao baixar projeto", it) }
        )
    }
    refreshProjectMapCacheStatuses(setOf(projectId))
}
