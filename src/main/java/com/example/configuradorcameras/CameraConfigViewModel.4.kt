package com.example.configuradorcameras

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CameraConfigViewModel : ViewModel() {
    private val cameraRepository = CameraRepository()

    private val _uiState = MutableStateFlow(CameraConfigUiState())
    /**
     * Entry point after a camera was detected but not yet confirmed. Only the 2.0 default address
     * takes the overlay check; any other address goes straight to the normal connection with
     * overlay fallback enabled.
     */
    fun confirmPotentialCameraConnection() {
        // With no remembered fallback address, the 2.0 default is used, so a null
        // overlayFallbackIp always leads into the overlay check path.
        val ip = _uiState.value.overlayFallbackIp ?: "192.168.88.1"
        // Both sides are normalized so that a stored address written differently from the literal,
        // for example with a scheme or port if the normalizer strips them, still counts as the 2.0
        // candidate.
        val isCamera2OverlayCandidate =
            normalizeEndpointForComparison(ip) == normalizeEndpointForComparison(
                "192.168.88.1"
            )

        viewModelScope.launch {
            // The flags and step list are reset before any network call, so that dialogs left open
            // by an earlier attempt cannot stay visible while this check runs.
            _uiState.update {
                it.copy(
                    ip = ip,
                    isBusy = true,
                    messageText = "Verificando a câmera encontrada em $ip...",
                    errorMessage = null,
                    showMessageDialog = true,
                    operationSteps = emptyList(),
                    operationCompleted = false,
                    overlayBootstrapAlreadyApplied = false,
                    showOverlayBootstrapDialog = false,
                    showOverlayRestartDialog = false
                )
            }

            if (!isCamera2OverlayCandidate) {
                connectToCameraInternal(ip, allowOverlayFallback = true)
                return@launch
            }

            val overlayCheck = cameraRepository.overlayFileExists(
                ip,
                "/overlay/root/etc/tempo_wifi.conf"
            )
            // A failed check is kept apart from "file absent". Bootstrapping on an I/O error could
            // overwrite a camera that is already configured, so the flow stops here and shows the
            // error.
            if (overlayCheck.isFailure) {
                _uiState.update {
                    it.copy(
                        isBusy = false,
                        messageText = null,
                        errorMessage = "Falha ao verificar o overlay da câmera em $ip: ${overlayCheck.exceptionOrNull()?.message}",
                        showMessageDialog = true,
                        overlayBootstrapAlreadyApplied = false,
                        showOverlayBootstrapDialog = false,
                        showOverlayRestartDialog = false
                    )
                }
                return@launch
            }

            // Without tempo_wifi.conf the overlay still needs the minimal bootstrap.
            val hasLegacyOverlay = overlayCheck.getOrThrow()
            // When the file is present, the overlay is already set up and the regular connection
            // flow continues.
            if (hasLegacyOverlay) {
                connectToCameraInternal(ip, allowOverlayFallback = true)
            } else {
                // The profile and model are set here, before the user confirms, and
                // overlayFallbackIp keeps the address so that confirmOverlayBootstrap targets this
                // same camera.
                _uiState.update {
                    it.copy(
                        ip = ip,
                        hardwareProfile = CameraHardwareProfile.CAMERA_2_0,
                        hardwareModel = "rtl8733bu-gk7205v200-camhi",
                        isBusy = false,
                        messageText = null,
                        errorMessage = null,
                        showMessageDialog = false,
                        overlayBootstrapAlreadyApplied = false,
                        showOverlayBootstrapDialog = true,
                        showOverlayRestartDialog = false,
                        overlayFallbackIp = ip
                    )
                }
            }
        }
    }

    /**
     * Clearing overlayFallbackIp makes later calls fall back to the default address instead of
     * reusing this camera.
     */
    fun dismissOverlayBootstrapDialog() {
        _uiState.update {
            it.copy(
                showOverlayBootstrapDialog = false,
                showOverlayRestartDialog = false,
                overlayFallbackIp = null
            )
        }
    }

    /**
     * Runs the minimal overlay bootstrap as a one-step operation. Step index 0 must match the
     * single entry placed in operationSteps just below.
     */
    fun confirmOverlayBootstrap() {
        val ip = _uiState.value.overlayFallbackIp ?: "192.168.88.1"
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    ip = ip,
                    hardwareProfile = CameraHardwareProfile.CAMERA_2_0,
                    hardwareModel = "rtl8733bu-gk7205v200-camhi",
                    isBusy = true,
                    messageText = "Aplicando configurações mínimas da câmera 2.0 em $ip...",
                    errorMessage = null,
                    showMessageDialog = true,
                    operationSteps = listOf(
                        OperationStepStatus("Aplicando correção mínima do overlay via interface web")
                    ),
                    operationCompleted = false,
                    overlayBootstrapAlreadyApplied = false,
                    showOverlayBootstrapDialog = false,
                    showOverlayRestartDialog = false
                )
            }

            try {
                updateOperationStep(0, OperationStepResult.RUNNING)
                // getOrThrow turns a failed Result into an exception, so the catch block handles
                // both repository failures and thrown errors.
                cameraRepository.applyCamera2OverlayBootstrap(ip).getOrThrow()
                updateOperationStep(0, OperationStepResult.SUCCESS)

                val completionMessage = buildString {
                    appendLine("Configurações mínimas aplicadas com sucesso em $ip.")
                    appendLine()
                    appendLine("Ações executadas:")
                    appendLine("- criação de /overlay/root/etc/tempo_wifi.conf")
                    appendLine("- gravação do valor 1800 em /overlay/root/etc/tempo_wifi.conf")
                    appendLine("- remoção de /overlay/root/etc/dropbear")
                    appendLine("- criação do diretório /overlay/root/etc/dropbear")
                    appendLine()
                    append("Reinicie a câmera e depois toque em \"Reconectar\" para seguir com o fluxo normal.")
                }

                // On success, overlayFallbackIp is kept and the restart dialog is shown. The
                // camera must reboot before the new overlay applies, so isConnected and the
                // recording fields are reset.
                _uiState.update {
                    it.copy(
                        isConnected = false,
                        isBusy = false,
                        messageText = completionMessage,
                        errorMessage = null,
                        showMessageDialog = false,
                        showOverlayBootstrapDialog = false,
                        showOverlayRestartDialog = true,
                        overlayFallbackIp = ip,
                        recordingStatus = RecordingStatus.UNKNOWN,
                        recordingSegment = null
                    )
                }
            } catch (error: Exception) {
                updateOperationStep(0, OperationStepResult.ERROR, error.message)
                _uiState.update {
                    it.copy(
                        isBusy = false,
                        messageText = null,
                        errorMessage = "Falha ao aplicar as configurações mínimas da câmera 2.0: ${error.message}",
                        showMessageDialog = true,
                        showOverlayBootstrapDialog = false,
                        showOverlayRestartDialog = false
                    )
                }
            }
        }
    }

    /**
     * Declining the restart still shows the completion text in its not-restarted variant, and the
     * fallback address is cleared.
     */
    fun dismissOverlayRestartDialog() {
        _uiState.update {
            it.copy(
                messageText = buildOverlayBootstrapCompletionMessage(restarted = false),
                errorMessage = null,
                showMessageDialog = true,
                showOverlayRestartDialog = false,
                overlayFallbackIp = null
            )
        }
    }

    /**
     * Reads overlayFallbackIp set by confirmOverlayBootstrap. If it was cleared, the request goes
     * to the default address.
     */
    fun confirmOverlayRestart() {
        val ip = _uiState.value.overlayFallbackIp ?: "192.168.88.1"
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isBusy = true,
                    messageText = "Solicitando reinício da câmera em $ip...",
                    errorMessage = null,
                    showMessageDialog = true,
                    operationSteps = listOf(
                        OperationStepStatus("Solicitando reinício da câmera pela interface web")
                    ),
                    operationCompleted = false,
                    showOverlayRestartDialog = false
                )
            }

            try {
                updateOperationStep(0, OperationStepResult.RUNNING)
                // The restart is requested over the camera's web interface, so a failure here
                // leaves the camera still running the old configuration.
                cameraRepository.restartCameraViaMajesticWeb(ip).getOrThrow()
                updateOperationStep(0, OperationStepResult.SUCCESS)

                // After the reboot request, the connection and recording state are treated as
                // unknown, and the user has to reconnect.
                _uiState.update {
                    it.copy(
                        isConnected = false,
                        isBusy = false,
                        messageText = buildOverlayBootstrapCompletionMessage(restarted = true),
                        errorMessage = null,
                        showMessageDialog = true,
                        showOverlayRestartDialog = false,
                        overlayFallbackIp = null,
                        recordingStatus = RecordingStatus.UNKNOWN,
                        recordingSegment = null
                    )
                }
            } catch (error: Exception) {
                updateOperationStep(0, OperationStepResult.ERROR, error.message)
                _uiState.update {
                    it.copy(
                        isBusy = false,
                        messageText = null,
                        errorMessage = "Falha ao solicitar o reinício da câmera 2.0: ${error.message}",
                        showMessageDialog = true,
                        showOverlayRestartDialog = false
                    )
                }
            }
        }
    }

}
