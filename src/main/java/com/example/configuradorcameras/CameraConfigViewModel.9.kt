package com.example.configuradorcameras

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CameraConfigViewModel : ViewModel() {

    private val cameraRepository = CameraRepository()
    private val _uiState = MutableStateFlow(CameraConfigUiState())

        fun applyBitrate() {
        val state = _uiState.value
        // The connection check runs before any coroutine starts, so a disconnected camera gets an
        // error message right away and no SSH work is queued.
        if (!state.isCameraConnected) {
            _uiState.update { it.copy(statusMessage = "Conecte-se à câmera antes de ajustar o bitrate.", hasError = true) }
            return
        }
        val targetKbps = when (state.bitratePreset) {
            BitratePreset.MINIMUM -> BitratePreset.MINIMUM.valueKbps
            BitratePreset.MEDIUM -> BitratePreset.MEDIUM.valueKbps
            BitratePreset.MAXIMUM -> BitratePreset.MAXIMUM.valueKbps
            // Custom text goes through toIntOrNull, so empty, non-numeric or out-of-Int-range
            // input becomes null and is rejected below.
            BitratePreset.CUSTOM -> state.bitrateCustomValue.toIntOrNull()
        }
        // Zero and negative values are refused here, whether they come from a preset or from
        // custom text.
        if (targetKbps == null || targetKbps <= 0) {
            _uiState.update { it.copy(statusMessage = "Informe um bitrate válido em kbps.", hasError = true) }
            return
        }
        // The job lives in viewModelScope, so it is cancelled if the ViewModel is cleared partway
        // through the sequence.
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isConfigLoading = true,
                    configLoadingMessage = "Atualizando bitrate...",
                    statusMessage = null,
                    hasError = true
                )
            }
            try {
                // Send the setting over SSH, restart majestic, then reload the camera state.
                val commands = listOf("cli -s .video0.bitrate $targetKbps")
                // getOrThrow turns a failed Result into an exception for the catch below;
                // isSuccess covers a command that ran but failed, with its stderr in the message.
                val result = cameraRepository.applyCommands(commands).getOrThrow()
                if (!result.isSuccess) {
                    throw IllegalStateException("Comando SSH falhou: ${result.stderr}")
                }
                // Runs only after the set command has reported success.
                val reload = cameraRepository.reloadMajestic().getOrThrow()
                if (!reload.isSuccess) {
                    throw IllegalStateException("Falha ao reiniciar o majestic: ${reload.stderr}")
                }
                val snapshot = cameraRepository.collectSnapshot().getOrThrow()
                // The status shows the requested kbps rather than a value read back from the
                // snapshot.
                applySnapshot(snapshot, showDialog = true, overrideStatusMessage = "Bitrate atualizado para $targetKbps kbps.")
            } catch (ex: Exception) {
                // Any step failing lands here and clears the loading flag; configLoadingMessage is
                // left as it was.
                _uiState.update {
                    it.copy(
                        isConfigLoading = false,
                        statusMessage = "Falha ao atualizar bitrate: ${ex.message}",
                        hasError = true
                    )
                }
            }
        }
    }

        fun applyFps() {
        val state = _uiState.value
        if (!state.isCameraConnected) {
            _uiState.update { it.copy(statusMessage = "Conecte-se à câmera antes de ajustar o FPS.", hasError = true) }
            return
        }
        val targetFps = when (state.fpsPreset) {
            FpsPreset.MINIMUM -> FpsPreset.MINIMUM.value
            FpsPreset.MEDIUM -> FpsPreset.MEDIUM.value
            FpsPreset.MAXIMUM -> FpsPreset.MAXIMUM.value
            // Same parsing rule as bitrate: non-numeric or out-of-range text yields null.
            FpsPreset.CUSTOM -> state.fpsCustomValue.toIntOrNull()
        }
        if (targetFps == null || targetFps <= 0) {
            _uiState.update { it.copy(statusMessage = "Informe um FPS válido.", hasError = true) }
            return
        }
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isConfigLoading = true,
                    configLoadingMessage = "Atualizando FPS...",
                    statusMessage = null,
                    hasError = true
                )
            }
            try {
                // Send the setting over SSH, restart majestic, then reload the camera state.
                val commands = listOf("cli -s .video0.fps $targetFps")
                // Same order as bitrate: set, then restart majestic, then reload the state, each
                // stopping on failure.
                val result = cameraRepository.applyCommands(commands).getOrThrow()
                if (!result.isSuccess) {
                    throw IllegalStateException("Comando SSH falhou: ${result.stderr}")
                }
                val reload = cameraRepository.reloadMajestic().getOrThrow()
                if (!reload.isSuccess) {
                    throw IllegalStateException("Falha ao reiniciar o majestic: ${reload.stderr}")
                }
                val snapshot = cameraRepository.collectSnapshot().getOrThrow()
                applySnapshot(snapshot, showDialog = true, overrideStatusMessage = "FPS atualizado para $targetFps.")
            } catch (ex: Exception) {
                _uiState.update {
                    it.copy(
                        isConfigLoading = false,
                        statusMessage = "Falha ao atualizar FPS: ${ex.message}",
                        hasError = true
                    )
                }
            }
        }
    }

}
