package com.example.configuradorcameras

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CameraConfigViewModel(
    private val cameraRepository: CameraRepository
) : ViewModel() {
    private val _uiState = MutableStateFlow(CameraConfigUiState())

    fun applySsid() {
        val normalized = normalizeSsidForDisplay(_uiState.value.ssid)
        if (normalized.isBlank()) {
            _uiState.update {
                it.copy(
                    error = "Informe um SSID válido.",
                    showErrorDialog = true
                )
            }
            return
        }
        // The prefix is added only after the blank check, so a blank entry never turns into a bare
        // prefix that gets written to the camera.
        val formatted = ensureCameraSsidPrefix(normalized)
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isBusy = true,
                    statusMessage = "Atualizando SSID...",
                    showErrorDialog = true
                )
            }
            try {
                // The write must succeed before the value is persisted; a failure skips
                // persistence and goes straight to the error state.
                cameraRepository.writeSsid(formatted).getOrThrow()
                persistConfig { config -> config.copy(ssid = formatted) }
                _uiState.update {
                    it.copy(
                        busyMessage = null,
                        isBusy = false,
                        ssid = normalizeSsidForDisplay(formatted),
                        statusMessage = "SSID atualizado com sucesso.",
                        showErrorDialog = true
                    )
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isBusy = false,
                        busyMessage = null,
                        error = "Falha ao atualizar SSID: ${e.message}",
                        showErrorDialog = true
                    )
                }
            }
        }
    }

    fun applyMirror(enabled: Boolean) {
        // This check runs before any coroutine starts, so nothing is sent and the busy state is
        // never set while disconnected.
        if (!_uiState.value.isCameraConnected) {
            _uiState.update {
                it.copy(
                    error = "Conecte-se à câmera antes de ajustar o espelhamento.",
                    showErrorDialog = true
                )
            }
            return
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    busyMessage = null,
                    isBusy = true,
                    statusMessage = "Atualizando espelhamento...",
                    error = null,
                    showErrorDialog = true
                )
            }
            try {
                val commandResult = cameraRepository.applyCommands(
                    listOf("cli -s .image.mirror ${toShellValue(enabled)}")
                ).getOrThrow()
                // The repository call can succeed while the shell command itself fails, so a
                // nonzero command result is turned into an exception to reach the shared catch.
                if (!commandResult.isSuccess) {
                    throw IllegalStateException("Comando SSH falhou: ${commandResult.stderr}")
                }
                // The camera only picks up the new mirror setting after majestic restarts.
                val reloadResult = cameraRepository.reloadMajestic().getOrThrow()
                if (!reloadResult.isSuccess) {
                    throw IllegalStateException("Falha ao reiniciar o majestic: ${reloadResult.stderr}")
                }
                persistConfig { config -> config.copy(mirrorEnabled = enabled) }
                // The UI is refreshed from a fresh snapshot rather than from the requested value,
                // so it shows what the camera actually reports after the restart.
                val refreshed = cameraRepository.collectSnapshot().getOrThrow()
                applySnapshot(
                    snapshot = refreshed,
                    showDialog = true,
                    overrideStatusMessage = "Espelhamento atualizado com sucesso."
                )
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isBusy = false,
                        busyMessage = null,
                        error = "Falha ao atualizar espelhamento: ${e.message}",
                        showErrorDialog = true
                    )
                }
            }
        }
    }

}
