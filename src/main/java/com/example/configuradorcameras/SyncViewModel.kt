package com.example.configuradorcameras

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * State holder of the project, CCV and pending-upload screens. Every action runs in
 * viewModelScope and returns its Job; the work itself is done by SyncRepository.
 */
class SyncViewModel(
    internal val syncRepository: SyncRepository
) : ViewModel() {

    /**
     * Internal so code in this module can write the state; every change goes through update, which
     * retries on contention, so concurrent actions do not drop each other's fields.
     */
    internal val _uiState = MutableStateFlow(SyncUiState())
    val uiState: StateFlow<SyncUiState> = _uiState.asStateFlow()

    init {
        // The pending count shown follows the repository's sync status for as long as the model lives.
        viewModelScope.launch {
            // Collects until viewModelScope is cancelled when the model is cleared.
            syncRepository.syncStatus.collect(PendingUploadsCollector(this@SyncViewModel))
        }
    }

    /**
     * Reads what is already stored: projects, researchers, the projects whose points are
     * downloaded, their map cache statuses and the pending count.
     */
    fun loadCachedData(): Job = viewModelScope.launch {
        try {
            val projects = syncRepository.getCachedProjects()
            val researchers = syncRepository.getCachedResearchers()
            // One points query per project; a project counts as downloaded only when at least one
            // of its points is cached.
            val downloadedIds = projects
                .filter { project -> syncRepository.getCachedPoints(project.id).isNotEmpty() }
                .map { it.id }
                .toSet()
            val pendingCount = syncRepository.getPendingUploadsCount()
            _uiState.update {
                it.copy(
                    hasLocalData = projects.isNotEmpty() || researchers.isNotEmpty(),
                    cachedProjects = projects,
                    cachedResearchers = researchers,
                    downloadedProjectIds = downloadedIds,
                    pendingUploadsCount = pendingCount
                )
            }
            // Only projects with cached points get their map cache status refreshed.
            runRefreshProjectMapCacheStatuses(downloadedIds)
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao carregar dados locais", e)
            _uiState.update { it.copy(errorMessage = formatSyncError("Erro ao carregar dados locais", e)) }
        }
    }

    /**
     * Downloads the researchers and then the project list; the lists shown are read back from
     * the local cache.
     */
    fun downloadProjects(): Job = viewModelScope.launch {
        // Both messages are cleared so an old message is not shown beside the new outcome.
        _uiState.update { it.copy(isLoading = true, errorMessage = null, successMessage = null) }
        val result = syncRepository.downloadProjects()
        val error = result.exceptionOrNull()
        if (error != null) {
            _uiState.update {
                it.copy(isLoading = false, errorMessage = formatSyncError("Erro ao baixar projetos", error))
            }
            // On failure the cached lists are not re-read.
            return@launch
        }
        val projects = syncRepository.getCachedProjects()
        val researchers = syncRepository.getCachedResearchers()
        // The project count is what the download returned, the researcher count what the cache now
        // holds; a null result counts as 0.
        _uiState.update {
            it.copy(
                isLoading = false,
                hasLocalData = projects.isNotEmpty() || researchers.isNotEmpty(),
                cachedProjects = projects,
                cachedResearchers = researchers,
                successMessage = "${result.getOrNull().orEmpty().size} projetos e ${researchers.size} pesquisadores baixados."
            )
        }
    }

    /**
     * Downloads each chosen project with its points (which also starts its map cache); a failed
     * project is reported and the others still run.
     */
    fun downloadSelectedProjects(projectIds: Set<String>): Job = viewModelScope.launch {
        _uiState.update { it.copy(isLoading = true, errorMessage = null, successMessage = null) }
        val downloaded = mutableSetOf<String>()
        val failures = mutableListOf<String>()
        // Projects are downloaded one at a time; a failure is collected and the loop goes on.
        for (projectId in projectIds) {
            val result = syncRepository.downloadProjectWithPoints(projectId)
            val error = result.exceptionOrNull()
            if (error == null) {
                downloaded += projectId
            } else {
                failures += formatSyncError("Erro ao baixar projeto $projectId", error)
            }
        }
        val projects = syncRepository.getCachedProjects()
        _uiState.update {
            // Downloaded ids are added to the existing set, never replaced, and both messages can
            // be set when some projects fail and others succeed.
            it.copy(
                isLoading = false,
                hasLocalData = it.hasLocalData || projects.isNotEmpty(),
                cachedProjects = projects,
                downloadedProjectIds = it.downloadedProjectIds + downloaded,
                successMessage = if (downloaded.isEmpty()) null else "${downloaded.size} projeto(s) baixado(s) com seus pontos.",
                errorMessage = if (failures.isEmpty()) null else failures.joinToString("\n")
            )
        }
        // Every requested id is refreshed, including ones that failed.
        runRefreshProjectMapCacheStatuses(projectIds)
    }

    fun refreshProjectMapCacheStatuses(projectIds: Set<String>): Job = viewModelScope.launch {
        runRefreshProjectMapCacheStatuses(projectIds)
    }

    fun loadProjectForCcv(researcherId: String, projectId: String): Job = viewModelScope.launch {
        runLoadProjectForCcv(researcherId, projectId)
    }

    fun loadProjectPoints(researcherId: String, projectId: String): Job = viewModelScope.launch {
        runLoadProjectPoints(researcherId, projectId)
    }

    /**
     * Stores the installation of a point locally as pending; the ids are trimmed before saving.
     */
    fun registerOfflineInstallation(
        cameraCode: String?,
        pointCode: String,
        batteryCode: String?,
        cameraIp: String,
        osd1: String,
        osd2: String,
        projectId: String,
        researcherId: String,
        serviceType: String,
        latitude: Double?,
        longitude: Double?,
        azimuth: Float?,
        notes: String?,
        pointName: String
    ): Job = viewModelScope.launch {
        // Only pointCode, projectId and researcherId are trimmed; cameraCode, batteryCode and the
        // rest pass unchanged.
        runRegisterOfflineInstallation(
            cameraCode,
            pointCode.trim(),
            batteryCode,
            cameraIp,
            osd1,
            osd2,
            projectId.trim(),
            researcherId.trim(),
            serviceType,
            latitude,
            longitude,
            azimuth,
            notes,
            pointName
        )
    }

    /**
     * Sends the pending installations and occurrences with their photos, then refreshes the
     * pending records.
     */
    fun uploadPendingData(): Job = viewModelScope.launch {
        _uiState.update { it.copy(isUploading = true, errorMessage = null, successMessage = null) }
        val result = syncRepository.uploadPendingInstallations()
        val error = result.exceptionOrNull()
        _uiState.update {
            if (error == null) {
                it.copy(
                    isUploading = false,
                    successMessage = syncRepository.syncStatus.value.message
                        ?: "${result.getOrNull() ?: 0} registro(s) sincronizado(s)"
                )
            } else {
                it.copy(isUploading = false, errorMessage = formatSyncError("Erro ao enviar pendências", error))
            }
        }
        // Runs on failure too; it is a separate Job, so the Job returned here can complete before
        // the refresh does.
        refreshSyncConferenceStatus()
    }

    /**
     * Lists the records still pending in the downloaded projects and refreshes the pending count.
     */
    fun refreshSyncConferenceStatus(): Job = viewModelScope.launch {
        _uiState.update { it.copy(isCheckingSyncConference = true, syncConferenceError = null) }
        try {
            // Uses the downloaded ids held at this moment; before loadCachedData fills them the
            // set is empty.
            val records = syncRepository.getPendingSyncRecords(_uiState.value.downloadedProjectIds)
            val pendingCount = syncRepository.getPendingUploadsCount()
            _uiState.update {
                it.copy(
                    isCheckingSyncConference = false,
                    pendingSyncRecords = records,
                    pendingUploadsCount = pendingCount,
                    syncConferenceMessage = if (records.isEmpty()) {
                        "Nenhum registro pendente nos projetos baixados."
                    } else {
                        "${records.size} registro(s) pendente(s) nos projetos baixados."
                    }
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao conferir sincronização", e)
            _uiState.update {
                it.copy(
                    isCheckingSyncConference = false,
                    syncConferenceError = formatSyncError("Erro ao conferir sincronização", e)
                )
            }
        }
    }

    /**
     * Empties the local tables and the offline map regions; on success the state starts over.
     */
    fun clearLocalDatabase(): Job = viewModelScope.launch {
        _uiState.update { it.copy(isClearingLocalDatabase = true, errorMessage = null, successMessage = null) }
        val error = syncRepository.clearLocalDatabase().exceptionOrNull()
        _uiState.update {
            if (error == null) {
                // A fresh SyncUiState drops every list and flag, isClearingLocalDatabase included,
                // keeping only this message.
                SyncUiState(successMessage = "Banco local limpo.")
            } else {
                it.copy(
                    isClearingLocalDatabase = false,
                    errorMessage = formatSyncError("Erro ao limpar banco local", error)
                )
            }
        }
    }

    fun clearMessages() {
        _uiState.update { it.copy(successMessage = null, errorMessage = null) }
    }

    internal fun isOnline(): Boolean = syncRepository.isOnline()

    /**
     * "Erro ao baixar projeto: Sem conexão com internet"; an error without a message shows its
     * class name.
     */
    internal fun formatSyncError(prefix: String, error: Throwable): String =
        "$prefix: ${error.message ?: error.javaClass.simpleName}"

    /**
     * Completes "... carregado com" with the number of visible points, telling when the
     * researcher's grouping access limited them.
     */
    internal fun projectPointsVisibilityMessage(
        visibleCount: Int,
        filteredPoints: SyncRepository.FilteredProjectPoints,
        researcherId: String
    ): String = when {
        // A blank researcher or a project without grouping shows the plain count.
        researcherId.isBlank() || !filteredPoints.hasGroupingInProject -> "$visibleCount pontos."
        // Reached only when grouping applies and nothing is visible.
        visibleCount == 0 -> "0 pontos: o pesquisador $researcherId não tem acesso a pontos deste projeto."
        else -> "$visibleCount pontos liberados para o pesquisador $researcherId."
    }

    companion object {
        private const val TAG = "SyncViewModel"
    }
}
