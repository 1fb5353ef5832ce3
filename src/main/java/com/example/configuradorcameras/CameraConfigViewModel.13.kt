package com.example.configuradorcameras

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel das telas do aplicativo.
 *
 * Ele separa a lógica de negócio da interface e mantém o estado que pode
 * sobreviver a mudanças de tela, como dados digitados, progresso, erros e etapas
 * executadas durante a operação SSH.
 */
class CameraConfigViewModel(
    private val cameraRepository: CameraRepository,
    private val backupStorage: BackupStorage,
    private val sshClient: SshClient = JSchSshClient()
) : ViewModel() {

    /**
     * Single source of UI state; every change goes through update { copy(...) } so concurrent
     * writers from the UI and coroutines never lose each other's fields.
     */
    private val _uiState = MutableStateFlow(CameraConfigUiState())

    /**
     * Validation order matters: a blank IP is reported before the connection check, and a running
     * operation silently ignores the request without touching the error fields.
     */
    fun requestClearCameraConfiguration() {
        val current = _uiState.value

        if (current.ip.isBlank()) {
            _uiState.update {
                it.copy(
                    errorMessage = "Informe o IP da câmera antes de prosseguir.",
                    showError = true
                )
            }
            return
        }

        if (!current.isCameraConnected) {
            _uiState.update {
                it.copy(
                    errorMessage = "Conecte-se à câmera antes de limpar as configurações.",
                    showError = true
                )
            }
            return
        }

        if (_uiState.value.isLoading) return

        // Clears previous status and error so the confirmation dialog opens over a clean state;
        // the actual clearing runs only after the user confirms.
        _uiState.update {
            it.copy(
                statusMessage = null,
                errorMessage = null,
                showError = false,
                showClearConfirmation = true
            )
        }
    }

    fun requestFormatSdCard() {
        val current = _uiState.value

        if (current.ip.isBlank()) {
            _uiState.update {
                it.copy(
                    errorMessage = "Informe o IP da câmera antes de prosseguir.",
                    showError = true
                )
            }
            return
        }

        if (!current.isCameraConnected) {
            _uiState.update {
                it.copy(
                    errorMessage = "Conecte-se à câmera antes de formatar o cartão.",
                    showError = true
                )
            }
            return
        }

        // Returns without any message while another operation is in progress, so repeated taps
        // cannot stack dialogs.
        if (current.isLoading) return

        _uiState.update {
            it.copy(
                statusMessage = null,
                errorMessage = null,
                showError = false,
                showFormatConfirmation = true
            )
        }
    }

    fun requestCameraReboot() {
        val current = _uiState.value

        if (current.ip.isBlank()) {
            _uiState.update {
                it.copy(
                    errorMessage = "Informe o IP da câmera antes de prosseguir.",
                    showError = true
                )
            }
            return
        }

        if (!current.isCameraConnected) {
            _uiState.update {
                it.copy(
                    errorMessage = "Conecte-se à câmera antes de reiniciá-la.",
                    showError = true
                )
            }
            return
        }

        if (_uiState.value.isLoading) return

        _uiState.update {
            it.copy(
                statusMessage = null,
                errorMessage = null,
                showError = false,
                showRebootConfirmation = true
            )
        }
    }

    fun dismissCameraRebootConfirmation() {
        _uiState.update { it.copy(showRebootConfirmation = false) }
    }

    fun dismissFormatSdCardConfirmation() {
        _uiState.update { it.copy(showFormatConfirmation = false) }
    }

    /**
     * Repeats the request-time checks because state may have changed between opening the dialog
     * and confirming; each early exit also closes the dialog.
     */
    fun rebootCamera() {
        val initial = _uiState.value
        when {
            initial.ip.isBlank() -> {
                _uiState.update {
                    it.copy(
                        errorMessage = "Informe o IP da câmera antes de prosseguir.",
                        showError = true,
                        showRebootConfirmation = false
                    )
                }
                return
            }

            !initial.isCameraConnected -> {
                _uiState.update {
                    it.copy(
                        errorMessage = "Conecte-se à câmera antes de reiniciá-la.",
                        showError = true,
                        showRebootConfirmation = false
                    )
                }
                return
            }

            _uiState.value.isLoading -> return
        }

        // The dialog is hidden before the coroutine starts, so it closes even if the launch is
        // delayed.
        _uiState.update { it.copy(showRebootConfirmation = false) }

        viewModelScope.launch {
            // One step only; updateOperationStep indexes into this list, so index 0 must match it.
            val operationSteps = listOf(
                OperationStepStatus("Executando reboot")
            )

            // isLoading is set inside the coroutine, so a second confirm arriving before this
            // update can still pass the isLoading check above.
            _uiState.update {
                it.copy(
                    isLoading = true,
                    statusMessage = "Reiniciando câmera...",
                    errorMessage = null,
                    showError = true,
                    operationSteps = operationSteps,
                    showRebootConfirmation = false
                )
            }

            try {
                updateOperationStep(0, OperationStepResult.RUNNING)
                // The base URL must follow the IP typed now, not one from an earlier connection,
                // before the reboot command is sent.
                cameraRepository.updateBaseUrlFromIp(initial.ip)

                // getOrThrow turns a failed Result into an exception handled by the catch below,
                // alongside non-zero exit codes.
                val result = cameraRepository.rebootCamera().getOrThrow()
                val output = formatCommandOutput(result)
                // A transport success is not enough: any non-zero exit status, for example 1, is
                // treated as a failure and its output goes into the error message.
                if (result.exitStatus != 0) {
                    throw IllegalStateException(
                        "reboot retornou código ${result.exitStatus}. Saída:\n$output"
                    )
                }

                updateOperationStep(0, OperationStepResult.SUCCESS)

                val message = buildString {
                    appendLine("Comando de reinicialização enviado com sucesso. A câmera será reiniciada em seguida.")
                    appendLine()
                    appendLine("Saída do comando:")
                    appendLine(output)
                    appendLine("Se a câmera não possuir interruptor, mantenha o botão de ligar pressionado por 8 segundos após o desligamento.")
                    append("Após o reinício, conecte-se novamente ao Wi-Fi da câmera e toque em \"Reconectar\" no aplicativo.")
                }

                // A câmera perde a conexão ao reiniciar; o estado de gravação volta a ser desconhecido.
                _uiState.update {
                    // After a successful reboot the connection flag is cleared, so clear, format
                    // and reboot all refuse to run until the user reconnects.
                    it.copy(
                        isCameraConnected = false,
                        isLoading = false,
                        statusMessage = message,
                        errorMessage = null,
                        showError = true,
                        showRebootConfirmation = false,
                        recordingStatus = RecordingStatus.UNKNOWN,
                        recordingStatusMessage = null
                    )
                }
            } catch (error: Exception) {
                // The step records the raw exception message, which may be null, while the visible
                // error text adds a prefix.
                updateOperationStep(0, OperationStepResult.ERROR, error.message)
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        statusMessage = null,
                        errorMessage = "Falha ao reiniciar câmera: ${error.message}",
                        showError = true,
                        showRebootConfirmation = false
                    )
                }
            }
        }
    }

}
