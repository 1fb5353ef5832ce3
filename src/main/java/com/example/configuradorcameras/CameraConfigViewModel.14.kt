package com.example.configuradorcameras

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Holds the SD card formatting and camera configuration clearing actions, which update
// the UI state and run remote commands through the camera repository.
class CameraConfigViewModel(
    private val cameraRepository: CameraRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(CameraConfigUiState())

    /**
     * Guard order matters: a blank IP is reported before connection state, and a busy operation is
     * ignored silently without closing the dialog.
     */
    fun formatSdCard() {
        // Snapshot taken once; the coroutine later uses this IP even if the field changes
        // meanwhile.
        val state = _uiState.value
        if (state.ip.isBlank()) {
            _uiState.update {
                it.copy(
                    errorMessage = "Informe o IP da câmera antes de prosseguir.",
                    hasError = true,
                    showFormatConfirmation = false
                )
            }
            return
        }

        if (!state.isCameraConnected) {
            _uiState.update {
                it.copy(
                    errorMessage = "Conecte-se à câmera antes de formatar o cartão.",
                    hasError = true,
                    showFormatConfirmation = false
                )
            }
            return
        }

        // A second tap while an operation runs does nothing, so only one remote command is in
        // flight from this action.
        if (state.isLoading) {
            return
        }

        // The confirmation dialog is closed before the coroutine starts, so it cannot be confirmed
        // twice.
        _uiState.update {
            it.copy(
                showFormatConfirmation = false
            )
        }

        viewModelScope.launch {
            // A single step, so index 0 below always refers to it; adding steps means revisiting
            // those indices.
            val steps = listOf(
                OperationStepStatus(
                    title = "Formatando o cartão de memória da câmera"
                )
            )
            // The steps list and progress text are replaced before any network call, so a previous
            // error message is cleared first.
            _uiState.update {
                it.copy(
                    isLoading = true,
                    result = "Formatando cartão de memória...",
                    hasError = true,
                    operationSteps = steps,
                    errorMessage = null,
                    showFormatConfirmation = false
                )
            }
            try {
                updateOperationStep(0, OperationStepResult.RUNNING)
                // The base URL must be set from the snapshot IP before the command, or the request
                // may go to a previously used camera.
                cameraRepository.updateBaseUrlFromIp(state.ip)
                // getOrThrow turns a failed Result into an exception, so transport failures and
                // nonzero exits share the catch below.
                val formatResult = cameraRepository.formatRecordingStorage().getOrThrow()
                val formatOutput = formatCommandOutput(formatResult)
                // The command can arrive successfully yet fail on the camera; any nonzero exit
                // status is treated as a failure and its output is kept in the message.
                if (formatResult.exitStatus != 0) {
                    throw IllegalStateException(
                        "A formatação retornou código ${formatResult.exitStatus}. Saída:\n$formatOutput"
                    )
                }
                updateOperationStep(0, OperationStepResult.SUCCESS)
                val success = buildString {
                    appendLine("Cartão de memória formatado com sucesso.")
                    appendLine("Todas as gravações existentes foram removidas.")
                    appendLine()
                    appendLine("Saída do comando:")
                    appendLine(formatOutput)
                    append("Se desejar, volte para a aba Gravações e toque em \"Atualizar\" para recarregar a lista.")
                }
                // Formatting deletes all recordings, so the recording status and the recordings
                // browser are reset instead of showing stale entries.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        result = success,
                        errorMessage = null,
                        hasError = true,
                        showFormatConfirmation = false,
                        recordingStatus = RecordingStatus.UNKNOWN,
                        recordingStatusMessage = null,
                        recordingsBrowser = RecordingsBrowserState()
                    )
                }
            } catch (error: Exception) {
                updateOperationStep(0, OperationStepResult.ERROR, error.message)
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        result = null,
                        hasError = true,
                        errorMessage = "Falha ao formatar cartão: ${error.message}",
                        showFormatConfirmation = false
                    )
                }
            }
        }
    }

    /**
     * Only hides the dialog; no other state is touched.
     */
    fun dismissClearCameraConfirmation() {
        _uiState.update {
            it.copy(
                showClearCameraConfirmation = false
            )
        }
    }

    /**
     * Same guards and flow as formatSdCard, but runs sysupgrade with "-n" on the camera.
     */
    fun clearCameraConfiguration() {
        val state = _uiState.value
        if (state.ip.isBlank()) {
            _uiState.update {
                it.copy(
                    errorMessage = "Informe o IP da câmera antes de prosseguir.",
                    hasError = true,
                    showClearCameraConfirmation = false
                )
            }
            return
        }
        if (!state.isCameraConnected) {
            _uiState.update {
                it.copy(
                    errorMessage = "Conecte-se à câmera antes de limpar as configurações.",
                    hasError = true,
                    showClearCameraConfirmation = false
                )
            }
            return
        }
        if (state.isLoading) {
            return
        }

        _uiState.update {
            it.copy(
                showClearCameraConfirmation = false
            )
        }

        // The camera reboots after this command, so the connection is expected to drop once it
        // succeeds.
        viewModelScope.launch {
            val steps = listOf(
                OperationStepStatus(title = "Executando sysupgrade -n")
            )
            _uiState.update {
                it.copy(
                    isLoading = true,
                    result = "Limpando configurações da câmera...",
                    hasError = true,
                    operationSteps = steps,
                    errorMessage = null,
                    showClearCameraConfirmation = false
                )
            }
            try {
                updateOperationStep(0, OperationStepResult.RUNNING)
                cameraRepository.updateBaseUrlFromIp(state.ip)
                val sysupgradeResult = cameraRepository.runSysupgrade("-n").getOrThrow()
                val output = formatCommandOutput(sysupgradeResult)
                if (sysupgradeResult.exitStatus != 0) {
                    throw IllegalStateException(
                        "sysupgrade -n retornou código ${sysupgradeResult.exitStatus}. Saída:\n$output"
                    )
                }
                updateOperationStep(0, OperationStepResult.SUCCESS)
                val success = buildString {
                    appendLine("Comando sysupgrade -n enviado com sucesso. A câmera será reiniciada e restaurará as configurações originais.")
                    appendLine()
                    appendLine("Saída do comando:")
                    appendLine(output)
                    append("Aguarde a câmera reiniciar antes de tentar uma nova conexão.")
                }
                // The recordings browser is left as it is here, unlike after formatting; only the
                // recording status is reset.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        result = success,
                        errorMessage = null,
                        hasError = true,
                        showClearCameraConfirmation = false,
                        recordingStatus = RecordingStatus.UNKNOWN,
                        recordingStatusMessage = null
                    )
                }
            } catch (error: Exception) {
                // Recording status is reset on failure too, since the camera state is uncertain
                // after a partial command.
                updateOperationStep(0, OperationStepResult.ERROR, error.message)
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        result = null,
                        hasError = true,
                        errorMessage = "Falha ao limpar configurações: ${error.message}",
                        showClearCameraConfirmation = false,
                        recordingStatus = RecordingStatus.UNKNOWN,
                        recordingStatusMessage = null
                    )
                }
            }
        }
    }
}
