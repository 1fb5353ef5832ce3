package com.example.configuradorcameras

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the camera configuration screen state; all changes go through _uiState.update so each
 * change is applied atomically to the latest state.
 */
class CameraConfigViewModel : ViewModel() {
    private val cameraRepository = CameraRepository()

    private val _uiState = MutableStateFlow(CameraConfigUiState())
    fun requestFirmwareUpdateInfo() {
        val current = _uiState.value
        if (current.ip.isBlank()) {
            _uiState.update { currentState ->
                currentState.copy(
                    error = "Informe o IP da câmera antes de prosseguir.",
                    servicesLoaded = true
                )
            }
            return
        }

        if (!current.isCameraConnected) {
            _uiState.update { currentState ->
                currentState.copy(
                    error = "Conecte-se à câmera antes de verificar a atualização de firmware.",
                    servicesLoaded = true
                )
            }
            return
        }

        // Drops a repeat request while one is running, so two sysupgrade calls never overlap; the
        // flag is set only inside the coroutine, so a second call made before it starts can still
        // pass.
        if (_uiState.value.isLoading) return

        viewModelScope.launch {
            try {
                _uiState.update { currentState ->
                    currentState.copy(
                        isLoading = true,
                        loadingMessage = "Obtendo informações atuais do firmware...",
                        error = null,
                        servicesLoaded = true,
                        availableServices = emptyList(),
                        firmwareInfoMessage = null,
                        showFirmwareInfoDialog = false,
                        showUrgentFirmwareUpdateDialog = false
                    )
                }

                // Uses the IP captured before launch, not the current state, so edits made during
                // the request don't redirect it.
                cameraRepository.updateBaseUrlFromIp(current.ip)
                // getOrThrow turns a failed Result into an exception so the catch below reports it
                // as an error.
                val result = cameraRepository.runSysupgrade().getOrThrow()
                val formatted = formatCommandOutput(result)
                // Only a non-zero exit appends the code; for example, exit 2 adds "Código de
                // saída: 2" after the output.
                val hasNonZeroExit = result.exitStatus != 0
                val summary = buildFirmwareInfoSummary(current)
                val message = buildString {
                    // A blank summary is skipped so the message doesn't start with empty lines.
                    if (summary.isNotBlank()) {
                        append(summary)
                        append("\n\n")
                    }
                    append(formatted)
                    if (hasNonZeroExit) {
                        append("\n\n")
                        append("Código de saída: ${result.exitStatus}")
                    }
                }
                // servicesLoaded is false only on success; every error path sets it true.
                _uiState.update { currentState ->
                    currentState.copy(
                        isLoading = false,
                        loadingMessage = null,
                        error = null,
                        servicesLoaded = false,
                        firmwareInfoMessage = message,
                        showFirmwareInfoDialog = true
                    )
                }
            } catch (e: Exception) {
                _uiState.update { currentState ->
                    currentState.copy(
                        isLoading = false,
                        loadingMessage = null,
                        error = "Falha ao ler informações de firmware: ${e.message}",
                        servicesLoaded = true
                    )
                }
            }
        }
    }
    fun dismissFirmwareInfoDialog() {
        _uiState.update { currentState ->
            currentState.copy(
                firmwareInfoMessage = null,
                showFirmwareInfoDialog = false
            )
        }
    }
    fun dismissUrgentFirmwareUpdateDialog() {
        _uiState.update { currentState ->
            currentState.copy(
                showUrgentFirmwareUpdateDialog = false
            )
        }
    }
    /**
     * Hides the dialog before starting the update so it can't be confirmed twice.
     */
    fun confirmUrgentFirmwareUpdate(context: Context) {
        _uiState.update { currentState ->
            currentState.copy(
                showUrgentFirmwareUpdateDialog = false
            )
        }
        executeFirmwareUpdate(context)
    }
}
