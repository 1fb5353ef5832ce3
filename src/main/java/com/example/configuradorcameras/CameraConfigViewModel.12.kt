package com.example.configuradorcameras

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.Locale

// Part 12 of 19 of the class CameraConfigViewModel. It holds the firmware update
// entry point: it checks the camera connection and profile, then runs the update
// sequence in the view model scope, logging progress and writing the final state.
// Members used here, declared in other parts:
//   private fun formatCommandOutput(result: SshResult): String
//   private fun updateFirmwareUpdateMonitor(stageLabel: String, progressPercent: Int?, bytesProcessed: Long?, totalBytes: Long?, isIndeterminate: Boolean, isActive: Boolean)
//   private fun appendFirmwareUpdateLog(chunk: String, isError: Boolean = false)
//   private fun extractStreamingProgressPercent(text: String): Int?
//   private fun updateOperationStep(index: Int, result: OperationStepResult, details: String? = null)
//   private fun isMajesticAlreadyStoppedResult(result: SshResult): Boolean
//   private fun buildRemoteFirmwarePath(assetName: String): String
//   private fun buildFirmwareUpdateSteps(profile: CameraHardwareProfile, assetName: String): List<OperationStep>
//   private suspend fun loadFirmwareAssetBytes(context: Context, assetName: String): ByteArray
//   private fun resolveFirmwareVersionTarget(profile: CameraHardwareProfile): String?
class CameraConfigViewModel(
    private val cameraRepository: CameraRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(CameraConfigUiState())

    fun executeFirmwareUpdate(context: Context) {
        // current is a snapshot taken when the call is made. The profile, IP and asset name used
        // for the whole run come from it, not from later state.
        val current = _uiState.value
        if (current.ip.isBlank()) {
            _uiState.update {
                it.copy(
                    errorMessage = "Informe o IP da câmera antes de prosseguir.",
                    isOperationDialogVisible = true
                )
            }
            return
        }
        if (!current.isCameraConnected()) {
            _uiState.update {
                it.copy(
                    errorMessage = "Conecte-se à câmera antes de iniciar a atualização de firmware.",
                    isOperationDialogVisible = true
                )
            }
            return
        }
        if (_uiState.value.isLoading) {
            return
        }

        val profile = current.cameraProfile
        val firmwareAssetName = profile.firmwareAssetName
        if (firmwareAssetName.isNullOrBlank()) {
            _uiState.update {
                it.copy(
                    errorMessage = "Modelo da câmera não identificado. Reconecte-se antes de atualizar o firmware.",
                    isOperationDialogVisible = true
                )
            }
            return
        }

        // Preconditions are checked on the caller's thread before launching; each failed check
        // shows an error dialog and starts no coroutine. The isLoading check at 52 is a plain
        // read, not an atomic claim, so two calls made before the state update inside the launch
        // could both pass it.
        viewModelScope.launch {
            val remotePath = buildRemoteFirmwarePath(firmwareAssetName)
            val steps = buildFirmwareUpdateSteps(profile, firmwareAssetName)
            _uiState.update { state ->
                val operationMessage =
                    "Atualizando firmware da ${profile.displayName.lowercase(Locale.ROOT)}..."
                val initialLog = buildString {
                    append("Iniciando atualização de firmware da ${profile.displayName}.").append('\n')
                    append("Pacote selecionado: $firmwareAssetName").append('\n')
                    append("Destino remoto: $remotePath")
                }
                state.copy(
                    isLoading = true,
                    operationMessage = operationMessage,
                    errorMessage = null,
                    isOperationDialogVisible = true,
                    operationSteps = steps,
                    firmwareUpdateResultMessage = null,
                    firmwareUpdateMonitor = FirmwareUpdateMonitorState(
                        isVisible = true,
                        stageLabel = "Preparando atualização...",
                        logOutput = initialLog,
                        isIndeterminate = true
                    ),
                    isFirmwareUpdateConfirmationVisible = false,
                    isFirmwareUpdatePromptVisible = false
                )
            }

            // Index of the operation step currently running; reported as failed on error.
            var stepIndex = 0
            // Every step below either returns a Result unwrapped with getOrThrow or throws
            // IllegalStateException. Any exception lands in the catch, which marks the step at
            // stepIndex as ERROR, so stepIndex must be advanced only after a step is marked
            // SUCCESS.
            try {
                // The repository's base URL is refreshed from the IP captured when the call was
                // made. Later edits to the IP in the UI state do not affect this run.
                cameraRepository.updateBaseUrlFromIp(current.ip)

                // Only CAMERA_2_0 runs the GPIO delay script as step 0, so for that profile every
                // later step index shifts up by one. This has to match the step list from
                // buildFirmwareUpdateSteps.
                if (profile == CameraHardwareProfile.CAMERA_2_0) {
                    updateFirmwareUpdateMonitor("Reexecutando S99wifi_gpio_delay", null, null, null, true, true)
                    appendFirmwareUpdateLog("$ /etc/init.d/S99wifi_gpio_delay\n")
                    updateOperationStep(0, OperationStepResult.RUNNING)
                    stepIndex = 0
                    val gpioResult = cameraRepository.runWifiGpioDelayScript().getOrThrow()
                    appendFirmwareUpdateLog(formatCommandOutput(gpioResult) + "\n")
                    if (!gpioResult.isSuccess) {
                        throw IllegalStateException("Falha ao executar S99wifi_gpio_delay: ${gpioResult.stderr}")
                    }
                    updateOperationStep(stepIndex, OperationStepResult.SUCCESS)
                    stepIndex++
                }

                // The asset is loaded after the optional GPIO step but before majestic is killed.
                // A missing or unreadable asset therefore fails before the camera's streaming
                // process is stopped.
                val firmwareBytes = loadFirmwareAssetBytes(context, firmwareAssetName)

                updateFirmwareUpdateMonitor("Encerrando processo majestic", null, null, null, true, true)
                updateOperationStep(stepIndex, OperationStepResult.RUNNING)
                appendFirmwareUpdateLog("$ killall majestic\n")
                val killResult = cameraRepository.killMajesticProcess().getOrThrow()
                appendFirmwareUpdateLog(formatCommandOutput(killResult) + "\n")
                val majesticAlreadyStopped = isMajesticAlreadyStoppedResult(killResult)
                // A nonzero killall result is accepted when isMajesticAlreadyStoppedResult
                // recognises it as "not running". Any other failure aborts the update before the
                // upload.
                if (!killResult.isSuccess && !majesticAlreadyStopped) {
                    throw IllegalStateException("Falha ao executar killall majestic: ${formatCommandOutput(killResult)}")
                }
                if (majesticAlreadyStopped) {
                    appendFirmwareUpdateLog(
                        "Aviso: o processo majestic já não estava em execução. Prosseguindo com o upload.\n"
                    )
                }
                updateOperationStep(stepIndex, OperationStepResult.SUCCESS)
                stepIndex++

                updateOperationStep(stepIndex, OperationStepResult.RUNNING)
                updateFirmwareUpdateMonitor(
                    "Enviando pacote para a câmera",
                    0,
                    0L,
                    firmwareBytes.size.toLong(),
                    false,
                    true
                )
                appendFirmwareUpdateLog("$ upload $firmwareAssetName -> $remotePath\n")
                // Progress is computed in Long arithmetic before toInt, so large sizes do not
                // overflow. For example, sent=512000 and total=2048000 gives 25%. A total of 0
                // reports 0% instead of dividing by zero.
                cameraRepository.uploadFile(remotePath, firmwareBytes) { sent, total ->
                    val percent = if (total > 0L) {
                        (100 * sent / total).toInt().coerceIn(0, 100)
                    } else {
                        0
                    }
                    updateFirmwareUpdateMonitor("Enviando pacote para a câmera", percent, sent, total, false, true)
                }.getOrThrow()
                appendFirmwareUpdateLog("Upload concluído: ${formatBytes(firmwareBytes.size.toLong())} enviados.\n")
                updateOperationStep(stepIndex, OperationStepResult.SUCCESS)
                stepIndex++

                updateFirmwareUpdateMonitor(
                    "Registrando versão recomendada",
                    100,
                    firmwareBytes.size.toLong(),
                    firmwareBytes.size.toLong(),
                    false,
                    true
                )
                // Writing the version marker is best-effort. A failure is recorded in
                // versionMarkerError and the step is marked ERROR, but the update continues to
                // sysupgrade. When versionTarget is null or blank, nothing is written and the step
                // still counts as SUCCESS.
                updateOperationStep(stepIndex, OperationStepResult.RUNNING)
                val versionTarget = resolveFirmwareVersionTarget(profile)
                var versionMarkerError: String? = null
                if (!versionTarget.isNullOrBlank()) {
                    appendFirmwareUpdateLog("$ printf firmware_version=$versionTarget > /etc/openipc_fw_version\n")
                    val markerResult = cameraRepository.writeFirmwareVersionMarker(versionTarget)
                    if (markerResult.isFailure) {
                        versionMarkerError = markerResult.exceptionOrNull()?.message
                            ?: "falha desconhecida ao escrever marcador de versão."
                        appendFirmwareUpdateLog("Falha ao registrar versão recomendada: $versionMarkerError\n")
                    } else {
                        appendFirmwareUpdateLog("Versão recomendada registrada com sucesso.\n")
                    }
                }
                updateOperationStep(
                    stepIndex,
                    if (versionMarkerError == null) OperationStepResult.SUCCESS else OperationStepResult.ERROR,
                    versionMarkerError
                )
                stepIndex++

                updateFirmwareUpdateMonitor("Executando sysupgrade", null, null, null, true, true)
                updateOperationStep(stepIndex, OperationStepResult.RUNNING)
                appendFirmwareUpdateLog("$ sysupgrade --rootfs=$remotePath -z -f\n")
                // Stdout and stderr chunks are both appended to the log, with stderr flagged as an
                // error. Either stream can move the progress bar whenever
                // extractStreamingProgressPercent finds a percentage in the chunk.
                val sysupgradeResult = cameraRepository.runSysupgradeStreaming(
                    arrayOf("--rootfs=$remotePath", "-z", "-f"),
                    { chunk ->
                        appendFirmwareUpdateLog(chunk)
                        val percent = extractStreamingProgressPercent(chunk)
                        if (percent != null) {
                            updateFirmwareUpdateMonitor("Executando sysupgrade", percent, null, null, false, true)
                        }
                    },
                    { chunk ->
                        appendFirmwareUpdateLog(chunk, true)
                        val percent = extractStreamingProgressPercent(chunk)
                        if (percent != null) {
                            updateFirmwareUpdateMonitor("Executando sysupgrade", percent, null, null, false, true)
                        }
                    }
                ).getOrThrow()

                val output = formatCommandOutput(sysupgradeResult)
                val exitStatus = sysupgradeResult.exitStatus
                // Missing S49ntpd calls are expected and do not mean the upgrade failed.
                val hasExpectedMissingCalls = output.contains("S49ntpd", ignoreCase = true)
                appendFirmwareUpdateLog("\nCódigo de saída do sysupgrade: $exitStatus\n")
                // A nonzero exit status counts as failure unless the combined output mentions
                // S49ntpd (case-insensitive). In that case the run is treated as successful, and
                // the summary adds a warning that includes the exit status.
                if (exitStatus != 0 && !hasExpectedMissingCalls) {
                    throw IllegalStateException("sysupgrade retornou código $exitStatus. Consulte o log exibido acima.")
                }
                updateOperationStep(stepIndex, OperationStepResult.SUCCESS)
                // The last argument, false, marks the monitor inactive, because the camera reboots
                // after sysupgrade. stepIndex is not advanced here since no later step follows.
                updateFirmwareUpdateMonitor(
                    "Aguardando reinicialização da câmera",
                    100,
                    firmwareBytes.size.toLong(),
                    firmwareBytes.size.toLong(),
                    false,
                    false
                )

                val summary = buildString {
                    append("Atualização enviada com sucesso para a ${profile.displayName.lowercase(Locale.ROOT)}.")
                        .append('\n')
                    append("Pacote utilizado: $firmwareAssetName").append('\n')
                    append("A câmera irá reiniciar automaticamente ao finalizar o processo.").append('\n')
                    append("Código de saída do sysupgrade: $exitStatus").append('\n')
                    append("Os detalhes do processo permanecem no log exibido acima.").append('\n')
                    append('\n')
                    if (exitStatus != 0 && hasExpectedMissingCalls) {
                        append("Aviso: o comando reportou códigos de saída/chamadas ausentes esperadas (ex.: S49ntpd). Isso não impede a atualização.")
                            .append('\n')
                        append('\n')
                    }
                    append("Aguarde a câmera reiniciar e, em seguida, reconecte-se pelo aplicativo.").append('\n')
                    append("Se a câmera não possuir interruptor físico, religue-a manualmente mantendo o botão de ligar pressionado por 8 segundos.")
                }
                val finalMessage = buildString {
                    append(summary)
                    if (versionMarkerError != null) {
                        append('\n')
                        append('\n')
                        append("Aviso: não foi possível registrar a versão do firmware na câmera: $versionMarkerError")
                    }
                }

                // A null versionTarget keeps the firmwareVersionTarget already in state instead of
                // clearing it. The version warning flag and message are set only when the marker
                // write failed.
                _uiState.update { state ->
                    state.copy(
                        isLoading = false,
                        operationMessage = finalMessage,
                        errorMessage = null,
                        isOperationDialogVisible = true,
                        firmwareVersionTarget = versionTarget ?: state.firmwareVersionTarget,
                        hasFirmwareVersionWarning = versionMarkerError != null,
                        firmwareVersionWarningMessage = versionMarkerError?.let {
                            "Não foi possível registrar a versão do firmware na câmera: $it"
                        },
                        isFirmwareUpdatePromptVisible = false
                    )
                }
            } catch (e: Exception) {
                appendFirmwareUpdateLog("\nFalha durante a atualização: ${e.message}\n", true)
                updateFirmwareUpdateMonitor("Falha na atualização", null, null, null, true, false)
                // Whichever step was running when the exception was thrown is marked ERROR. Steps
                // that had not started yet are left unchanged.
                updateOperationStep(stepIndex, OperationStepResult.ERROR, e.message)
                // On failure, operationMessage is cleared and only errorMessage is shown. The log
                // and monitor keep their contents so the output up to the failure stays visible.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        operationMessage = null,
                        errorMessage = "Falha ao atualizar firmware: ${e.message}",
                        isOperationDialogVisible = true,
                        isFirmwareUpdatePromptVisible = false
                    )
                }
            }
        }
    }
}
