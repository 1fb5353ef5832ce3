package com.example.configuradorcameras

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.threeten.bp.LocalDate

class CameraConfigViewModel : ViewModel() {

    private val cameraRepository = CameraRepository()

    private val _uiState = MutableStateFlow(CameraConfigUiState())

    /**
     * Pings the camera, detects its hardware, applies settings, checks firmware and recordings,
     * and reports failures into the UI state.
     */
    private suspend fun connectToCameraInternal(ip: String, allowOverlayFallback: Boolean) {
        val normalized = ip.trim()
        if (normalized.isBlank()) {
            _uiState.update {
                it.copy(
                    statusMessage = null,
                    errorMessage = "Informe o IP da câmera.",
                    showConnectionDialog = true,
                    operationSteps = emptyList(),
                    showAccessPointSuggestion = false,
                    autoRecordingState = RecordingStatus.UNKNOWN,
                    autoRecordingMessage = null
                )
            }
            return
        }

        // Resets every connection, firmware and recording field before any network call, so a
        // retry never shows results left from an earlier camera.
        _uiState.update {
            it.copy(
                cameraIp = normalized,
                cameraProfile = CameraHardwareProfile.UNKNOWN,
                wlanMonitorDevice = null,
                connectionInProgress = true,
                connectionSuccess = false,
                statusMessage = "Verificando conexão com a câmera...",
                errorMessage = null,
                showConnectionDialog = true,
                operationSteps = emptyList(),
                currentStepIndex = null,
                showAccessPointSuggestion = false,
                firmwareVersionCurrent = null,
                firmwareVersionTarget = null,
                firmwareUpdateRecommended = false,
                firmwareWarningMessage = null,
                firmwareMarkerMissing = false,
                firmwareUpdateMonitor = FirmwareUpdateMonitorState(),
                firmwareUpdateInProgress = false,
                firmwareUpdateCompleted = false,
                firmwareUpdateFailed = false,
                autoRecordingState = RecordingStatus.UNKNOWN,
                autoRecordingMessage = null
            )
        }

        // Must run before pingCamera, which talks to whatever base URL the repository holds.
        cameraRepository.updateBaseUrlFromIp(normalized)

        val pingResult = cameraRepository.pingCamera()
        if (pingResult.isFailure) {
            // When an alternative connection is offered it owns the UI state from here, so this
            // call returns without writing the ping error.
            if (maybeOfferAlternativeCameraConnection(normalized, allowOverlayFallback)) {
                return
            }
            val baseMessage =
                "Não foi possível se comunicar com a câmera no endereço $normalized.\n" +
                    "Verifique se o Wi-Fi do celular está conectado à rede da câmera (SSID começa com \"FTR-\") " +
                    "e tente novamente."
            val cause = pingResult.exceptionOrNull()?.message
            val fullMessage = if (cause.isNullOrBlank()) baseMessage else "$baseMessage\n\nDetalhes: $cause"
            _uiState.update {
                it.copy(
                    connectionInProgress = false,
                    connectionSuccess = false,
                    showConnectionDialog = true,
                    showAccessPointSuggestion = true,
                    errorMessage = fullMessage,
                    statusMessage = null,
                    operationSteps = emptyList(),
                    autoRecordingState = RecordingStatus.UNKNOWN,
                    autoRecordingMessage = null
                )
            }
            return
        }

        try {
            _uiState.update {
                it.copy(
                    statusMessage = "Identificando modelo da câmera..."
                )
            }
            val detection = cameraRepository.detectCameraHardware().getOrThrow()
            val profile = detection.profile
            val targetFirmwareVersion = resolveFirmwareVersionTarget(profile)
            val initialSteps = buildConnectionSteps(profile)
            _uiState.update {
                it.copy(
                    cameraProfile = profile,
                    wlanMonitorDevice = detection.wlandev,
                    statusMessage = "Conectando à ${profile.displayName.lowercase()}...",
                    showConnectionDialog = true,
                    operationSteps = initialSteps,
                    firmwareVersionTarget = targetFirmwareVersion
                )
            }

            // Step indexes 0 to 6 must match the order of the list from buildConnectionSteps;
            // reordering either side marks the wrong step.
            updateOperationStep(0, OperationStepResult.RUNNING)
            if (profile.configuresAlwaysOn) {
                cameraRepository.ensureKeepPowerOnConfigured().getOrThrow()
            } else {
                // Cameras without the always-on setting get a Wi-Fi timeout file instead, with the
                // value 1800.
                cameraRepository.ensureWifiTimeoutFileExists(1800).getOrThrow()
            }
            updateOperationStep(0, OperationStepResult.SUCCESS)

            updateOperationStep(1, OperationStepResult.RUNNING)
            cameraRepository.syncCameraTime().getOrThrow()
            updateOperationStep(1, OperationStepResult.SUCCESS)

            updateOperationStep(2, OperationStepResult.RUNNING)
            // getOrThrow only covers transport failure; a command that ran but reported failure is
            // turned into an exception here so step 2 is marked ERROR.
            val reloadResult = cameraRepository.reloadMajestic().getOrThrow()
            if (!reloadResult.isSuccess) {
                throw IllegalStateException("Falha ao aplicar ajustes do serviço majestic: ${reloadResult.stderr}")
            }
            updateOperationStep(2, OperationStepResult.SUCCESS)

            updateOperationStep(3, OperationStepResult.RUNNING)
            val restartResult = cameraRepository.restartMajesticService().getOrThrow()
            if (!restartResult.isSuccess) {
                throw IllegalStateException("Falha ao reiniciar o serviço majestic: ${restartResult.stderr}")
            }
            updateOperationStep(3, OperationStepResult.SUCCESS)

        _uiState.update {
            it.copy(
                statusMessage = "Aguardando serviço Majestic reiniciar..."
            )
        }
        // Fixed 5 s pause after the restart so the firmware and snapshot reads below reach a
        // running service; shortening it can make step 4 or 5 fail on a service still starting.
        delay(5_000)

            updateOperationStep(4, OperationStepResult.RUNNING)
            // A missing or unreadable version marker is tolerated (null) and handed on to
            // evaluateFirmwareVersion, unlike the path check below, which aborts on failure.
            val firmwareMarker = cameraRepository.readFirmwareVersionMarker().getOrNull()
            // The file check runs only for profiles that require it; others always count as not
            // missing.
            val isFirmwareMarkerMissing = when {
                !profile.requiresFirmwareMarkerCheck -> false
                else -> {
                    val firmwareMarkerPath = "/etc/firmware2.0"
                    val markerExists = cameraRepository.fileExists(firmwareMarkerPath).getOrThrow()
                    !markerExists
                }
            }
            val firmwareCheck = evaluateFirmwareVersion(profile, firmwareMarker, isFirmwareMarkerMissing)
            updateOperationStep(4, OperationStepResult.SUCCESS)

            updateOperationStep(5, OperationStepResult.RUNNING)
            val snapshot = cameraRepository.collectSnapshot().getOrThrow()
            updateOperationStep(5, OperationStepResult.SUCCESS)

            updateOperationStep(6, OperationStepResult.RUNNING)
            applySnapshot(snapshot, false)
            updateOperationStep(6, OperationStepResult.SUCCESS)

            // Null when the read fails; the connection still succeeds.
            val watchdogEnabled = cameraRepository.isWatchdogSpecialEnabled().getOrNull()
            _uiState.update { it.copy(watchdogSpecialEnabled = watchdogEnabled) }

            val today = LocalDate.now()
            // A failed recording check does not abort the connection; it only sets the ERROR
            // status with the exception text or a default.
            val recordingCheckResult = cameraRepository.checkRecordingStatus(today)
            val recordingError = recordingCheckResult.exceptionOrNull()
            val recordingState: RecordingStatus
            val recordingMessage: String?
            if (recordingError != null) {
                recordingState = RecordingStatus.ERROR
                recordingMessage = recordingError.message ?: "Falha ao verificar gravação."
            } else if (recordingCheckResult.getOrThrow()) {
                recordingState = RecordingStatus.RECORDING
                recordingMessage = null
            } else {
                recordingState = RecordingStatus.NOT_RECORDING
                // today is a LocalDate, so the folder shown uses its ISO form, e.g. 2024-03-07.
                recordingMessage = "Sem gravação detectada (pasta $today)."
            }

            // Only a recommended update is reported to the user.
            val recommendedFirmwareCheck = firmwareCheck?.takeIf { it.isUpdateRecommended }
            // A camera 2.0 without the firmware marker gets no success message.
            val camera2MarkerMissing = profile == CameraHardwareProfile.CAMERA_2_0 && isFirmwareMarkerMissing
            // With the marker missing, the dialog is closed and no status text is set, leaving
            // firmwareMarkerMissing as the only signal.
            val shouldShowSuccess = !camera2MarkerMissing
            val successMessage = if (shouldShowSuccess) {
                buildString {
                    append("Conexão concluída com sucesso.")
                    recommendedFirmwareCheck?.message?.takeIf { it.isNotBlank() }?.let {
                        append('\n')
                        append('\n')
                        append(it)
                    }
                }
            } else {
                null
            }

            _uiState.update {
                it.copy(
                    connectionInProgress = false,
                    showConnectionDialog = shouldShowSuccess,
                    statusMessage = successMessage,
                    errorMessage = null,
                    showAccessPointSuggestion = false,
                    firmwareVersionCurrent = firmwareCheck?.currentVersion ?: it.firmwareVersionCurrent,
                    firmwareVersionTarget = firmwareCheck?.targetVersion ?: it.firmwareVersionTarget,
                    firmwareUpdateRecommended = firmwareCheck?.isUpdateRecommended == true,
                    firmwareWarningMessage = recommendedFirmwareCheck?.message,
                    firmwareMarkerMissing = camera2MarkerMissing,
                    autoRecordingState = recordingState,
                    autoRecordingMessage = recordingMessage
                )
            }
            // Runs only after the success state is written, so the listing and image start from a
            // connected camera.
            loadRecordings("/mnt/mmcblk0p1", true)
            fetchCameraImage()
        } catch (error: Exception) {
            // Recovery is offered only while detection has not yet set a profile, i.e. the failure
            // came from detectCameraHardware; once a profile is known every error goes to the
            // normal error path.
            if (_uiState.value.cameraProfile == CameraHardwareProfile.UNKNOWN &&
                maybeOfferCamera2OverlayRecovery(normalized, allowOverlayFallback)) {
                return
            }
            // Marks whichever step was RUNNING when the exception hit as ERROR with its message;
            // if the failure happened outside a step (e.g. detection, or between steps) no step
            // changes.
            _uiState.value.operationSteps
                .indexOfFirst { it.result == OperationStepResult.RUNNING }
                .takeIf { it >= 0 }
                ?.let { updateOperationStep(it, OperationStepResult.ERROR, error.message) }
            _uiState.update {
                it.copy(
                    connectionInProgress = false,
                    showConnectionDialog = true,
                    connectionSuccess = false,
                    statusMessage = null,
                    errorMessage = buildConnectionErrorMessage(normalized, error),
                    showAccessPointSuggestion = false,
                    firmwareMarkerMissing = false,
                    autoRecordingState = RecordingStatus.UNKNOWN,
                    autoRecordingMessage = null
                )
            }
        }
    }

}
