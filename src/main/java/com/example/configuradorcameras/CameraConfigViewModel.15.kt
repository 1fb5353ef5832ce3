package com.example.configuradorcameras

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CameraConfigViewModel(
    private val identityRepository: CameraIdentityRepository,
    private val cameraRepository: CameraRepository,
    private val pushoverRepository: PushoverRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(CameraConfigUiState())
    val uiState: StateFlow<CameraConfigUiState> = _uiState.asStateFlow()

    fun fetchCameraImage() {
        viewModelScope.launch {
            _uiState.update { it.copy(isImageLoading = true) }
            cameraRepository.getImage()
                .onSuccess { bytes ->
                    _uiState.update { it.copy(latestImageBytes = bytes, isImageLoading = false) }
                }
                .onFailure { e ->
                    _uiState.update {
                        it.copy(
                            errorMessage = "Falha ao obter imagem: ${e.message}",
                            isMessageVisible = true,
                            isImageLoading = false
                        )
                    }
                }
        }
    }

    private fun loadRecordings(path: String, force: Boolean) {
        val state = _uiState.value
        if (!state.isCameraConnected) {
            if (force) {
                _uiState.update {
                    it.copy(
                        recordingsState = RecordingsBrowserState(
                            currentPath = "",
                            entries = emptyList(),
                            isLoading = false,
                            error = "Conecte-se à câmera para listar as gravações."
                        )
                    )
                }
            }
            return
        }
        val targetPath = normalizeRecordingsPath(path)
        val recordingsState = state.recordingsState
        // A forced reload only skips a load already running for the same path; otherwise an
        // already loaded, non-empty listing of the same path is kept as well.
        val shouldLoad = if (force) {
            !recordingsState.isLoading || recordingsState.currentPath != targetPath
        } else {
            !recordingsState.isLoading &&
                (recordingsState.currentPath != targetPath || recordingsState.entries.isEmpty())
        }
        if (!shouldLoad) return
        viewModelScope.launch {
            _uiState.update { current ->
                val recordings = current.recordingsState
                current.copy(
                    recordingsState = recordings.copy(
                        currentPath = targetPath,
                        entries = if (recordings.currentPath != targetPath) emptyList() else recordings.entries,
                        isLoading = true,
                        error = null
                    )
                )
            }
            cameraRepository.listRecordings(targetPath)
                .onSuccess { entries ->
                    _uiState.update { current ->
                        val recordings = current.recordingsState
                        if (recordings.currentPath == targetPath) {
                            current.copy(
                                recordingsState = recordings.copy(entries = entries, isLoading = false, error = null)
                            )
                        } else {
                            current
                        }
                    }
                }
                .onFailure { e ->
                    _uiState.update { current ->
                        val recordings = current.recordingsState
                        if (recordings.currentPath == targetPath) {
                            current.copy(
                                recordingsState = recordings.copy(
                                    isLoading = false,
                                    error = e.message ?: "Falha ao listar gravações."
                                )
                            )
                        } else {
                            current
                        }
                    }
                }
        }
    }

    private fun normalizeRecordingsPath(path: String): String {
        val normalized = path.trim().ifBlank { "" }
            .replace(Regex("/+"), "/")
            .let { if (it.startsWith("")) it else "" }
        if (normalized == "") return normalized
        return normalized.trimEnd(*charArrayOf())
    }

    private fun recordingsParentPath(path: String): String? {
        val normalized = normalizeRecordingsPath(path)
        val relative = normalized.removePrefix("").trimStart(*charArrayOf())
        if (relative.isEmpty()) return null
        val parentRelative = relative.substringBeforeLast('/', "")
        return if (parentRelative.isEmpty()) "" else "$parentRelative"
    }

    fun storeConfigurationResult(message: String, rawSettingsJson: String?) {
        val current = _uiState.value
        viewModelScope.launch {
            val imageBytes = cameraRepository.getImage().getOrNull()
            val result = pushoverRepository.storeCameraConfigurationNotification(
                cameraIp = current.ip,
                osd1 = current.osd1,
                osd2 = current.osd2,
                message = message,
                imageBytes = imageBytes,
                configurationJson = rawSettingsJson,
                latitude = current.latitude,
                longitude = current.longitude,
                compassAzimuth = current.compassAzimuth
            )
            if (result.isSuccess) {
                refreshStoredNotificationCount()
                _uiState.update {
                    it.copy(statusMessage = "Configuração armazenada localmente.", isMessageVisible = true)
                }
            } else {
                _uiState.update {
                    it.copy(errorMessage = "Falha ao armazenar configuração: ${result.exceptionOrNull()?.message}", isMessageVisible = true)
                }
            }
        }
    }
}
