package com.example.configuradorcameras

import android.content.Context
import androidx.lifecycle.ViewModel
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class CameraConfigViewModel : ViewModel() {
    private lateinit var cameraRepository: CameraRepository
    private lateinit var firmwareVersionCatalog: FirmwareVersionCatalog
    private lateinit var _uiState: MutableStateFlow<CameraConfigUiState>

    companion object {
        private lateinit var PERCENTAGE_REGEX: Regex
        private lateinit var ANSI_ESCAPE_REGEX: Regex
    }

    private fun updateFirmwareUpdateMonitor(
        stageLabel: String,
        progressPercent: Int? = null,
        bytesProcessed: Long? = null,
        totalBytes: Long? = null,
        isIndeterminate: Boolean = false,
        isActive: Boolean = true
    ) {
        _uiState.update {
            it.copy(
                firmwareUpdateMonitor = it.firmwareUpdateMonitor.copy(
                    isActive = isActive,
                    stageLabel = stageLabel,
                    progressPercent = progressPercent?.coerceIn(0, 100),
                    bytesProcessed = bytesProcessed,
                    totalBytes = totalBytes,
                    isIndeterminate = isIndeterminate
                )
            )
        }
    }
    private fun appendFirmwareUpdateLog(chunk: String, isError: Boolean = false) {
        val sanitizedChunk = stripAnsi(chunk)
        // A chunk that was only escape codes, or empty, adds nothing to the log and triggers no
        // state update.
        if (sanitizedChunk.isEmpty()) return
        val formattedChunk = if (isError) {
            buildString {
                // Each non-blank line of an error chunk gets a "[stderr] " prefix; blank lines
                // stay bare so spacing in the console is kept.
                sanitizedChunk.lineSequence().forEachIndexed { index, line ->
                    if (index > 0) append('\n')
                    if (line.isBlank()) {
                        append(line)
                    } else {
                        append("[stderr] ")
                        append(line)
                    }
                }
                // lineSequence drops the final empty line after a trailing newline, so the newline
                // is added back to keep the next chunk on its own line.
                if (sanitizedChunk.endsWith('\n')) append('\n')
            }
        } else {
            sanitizedChunk
        }
        _uiState.update { current ->
            current.copy(
                firmwareUpdateMonitor = current.firmwareUpdateMonitor.copy(
                    consoleText = (current.firmwareUpdateMonitor.consoleText + formattedChunk).takeLast(24000)
                )
            )
        }
    }
    private fun extractStreamingProgressPercent(text: String): Int? {
        val cleanText = stripAnsi(text)
        // The last percentage in the chunk wins, since a chunk can hold several progress redraws;
        // the value is clamped to 0..100.
        return PERCENTAGE_REGEX.findAll(cleanText)
            .lastOrNull()
            ?.groupValues
            ?.getOrNull(1)
            ?.toIntOrNull()
            ?.coerceIn(0, 100)
    }
    private fun stripAnsi(value: String): String {
        return ANSI_ESCAPE_REGEX.replace(value, "")
    }
    private fun buildConnectionErrorMessage(ip: String, error: Throwable): String {
        val rawMessage = error.message?.trim().orEmpty()
        val looksLikeSshHandshakeAbort = rawMessage.contains("End of IO Stream Read", ignoreCase = true) ||
            rawMessage.contains("Session.connect", ignoreCase = true)

        return if (looksLikeSshHandshakeAbort) {
            buildString {
                // Built only when the exception text contains "End of IO Stream Read" or
                // "Session.connect" (case-insensitive), which are taken to mean the device
                // answered but dropped the SSH session during the handshake.
                append("Falha ao conectar via SSH na câmera $ip.")
                append("\nO dispositivo respondeu na rede, mas encerrou a sessão SSH durante o handshake.")
                append("\n\nVerifique se você está conectado ao Wi-Fi da câmera correta, se o SSH está ativo e se esse modelo aceita as credenciais root / <senha>.")
                if (rawMessage.isNotBlank()) {
                    append("\n\n")
                    append("Detalhes: ")
                    append(rawMessage)
                }
            }
        } else {
            // A null or blank exception message falls back to a generic text instead of printing
            // an empty "Falha ao conectar: ".
            if (rawMessage.isNotBlank()) {
                "Falha ao conectar: $rawMessage"
            } else {
                "Falha ao conectar à câmera."
            }
        }
    }
    // Offers the other known camera address when it answers a ping.
    private suspend fun maybeOfferAlternativeCameraConnection(ip: String, allowOverlayFallback: Boolean): Boolean {
        if (!shouldTryFallbackDiscovery(ip, allowOverlayFallback)) return false
        val fallbackIp = alternateReachableCameraIp(ip) ?: return false
        // The alternate address is offered only when its ping succeeds; a ping failure returns
        // false and leaves the UI state untouched.
        return cameraRepository.pingEndpoint(fallbackIp).fold(
            onSuccess = {
                _uiState.update { current ->
                    current.copy(
                        isConnected = false,
                        isLoading = false,
                        errorMessage = null,
                        firmwareVersionCheck = null,
                        isRunningOperation = false,
                        operationSteps = emptyList(),
                        hasLoadedCurrentConfig = false,
                        isAwaitingCameraReconnect = false,
                        isOfferingAlternativeCameraConnection = true,
                        isOfferingOverlayBootstrap = false,
                        isOfferingCamera2OverlayRecovery = false,
                        suggestedCameraIp = fallbackIp,
                        recordingStatus = RecordingStatus.UNKNOWN,
                        recordingStatusMessage = null
                    )
                }
                true
            },
            onFailure = { false }
        )
    }
    private suspend fun maybeOfferCamera2OverlayRecovery(ip: String, allowOverlayFallback: Boolean): Boolean {
        if (!allowOverlayFallback) return false
        val normalizedPoint = normalizeEndpointForComparison(ip)
        if (normalizedPoint == "192.168.80.1") {
            return maybeOfferAlternativeCameraConnection(ip, allowOverlayFallback)
        }
        if (normalizedPoint != normalizeEndpointForComparison("192.168.88.1")) return false

        _uiState.update {
            it.copy(
                cameraProfile = CameraHardwareProfile.CAMERA_2_0,
                cameraWlandev = "rtl8733bu-gk7205v200-camhi",
                isConnected = false,
                isLoading = false,
                errorMessage = null,
                firmwareVersionCheck = null,
                isRunningOperation = false,
                operationSteps = emptyList(),
                hasLoadedCurrentConfig = false,
                isAwaitingCameraReconnect = false,
                isOfferingAlternativeCameraConnection = false,
                isOfferingOverlayBootstrap = false,
                isOfferingCamera2OverlayRecovery = true,
                suggestedCameraIp = "192.168.88.1",
                recordingStatus = RecordingStatus.UNKNOWN,
                recordingStatusMessage = null
            )
        }
        return true
    }
    private fun shouldTryFallbackDiscovery(ip: String, allowOverlayFallback: Boolean): Boolean {
        if (!allowOverlayFallback) return false
        return alternateReachableCameraIp(ip) != null
    }
    // The two known camera addresses act as fallbacks for each other.
    private fun alternateReachableCameraIp(ip: String): String? {
        return when (normalizeEndpointForComparison(ip)) {
            "192.168.80.1" -> "192.168.88.1"
            normalizeEndpointForComparison("192.168.88.1") -> "192.168.80.1"
            else -> null
        }
    }
    private fun buildOverlayBootstrapCompletionMessage(restarted: Boolean): String {
        return buildString {
            append("Configurações mínimas da câmera 2.0 concluídas com sucesso.")
            append("\n\n")
            if (restarted) {
                append("O comando de reinicialização foi enviado pela interface web do Majestic.")
            } else {
                append("A reinicialização automática não foi executada.")
            }
            append("\n\nReconecte-se ao Wi-Fi da câmera antes de tocar em \"Reconectar\" no aplicativo.")
        }
    }
    private fun normalizeEndpointForComparison(value: String): String {
        return value.trim()
            .removePrefix("http://")
            .removePrefix("https://")
            .substringBefore('/')
            .substringBefore('?')
            .substringBefore('#')
            .substringBefore(':')
    }
    private fun normalizeSsidForDisplay(raw: String): String {
        return extractSsidSuffix(raw)
    }
    private fun updateOperationStep(index: Int, result: OperationStepResult, details: String? = null) {
        _uiState.update { current ->
            if (index !in current.operationSteps.indices) return@update current
            val updatedSteps = current.operationSteps.toMutableList()
            updatedSteps[index] = updatedSteps[index].copy(
                result = result,
                details = if (result == OperationStepResult.ERROR) details else null
            )
            current.copy(operationSteps = updatedSteps)
        }
    }
    private fun buildConnectionSteps(profile: CameraHardwareProfile): List<OperationStepStatus> {
        return listOf(
            OperationStepStatus("Configurando Always On (U-Boot)".takeIf { profile.configuresAlwaysOn } ?: "Garantindo /etc/tempo_wifi.conf"),
            OperationStepStatus("Sincronizando hora da câmera"),
            OperationStepStatus("Aplicando ajustes iniciais do Majestic"),
            OperationStepStatus("Reiniciando serviço Majestic"),
            OperationStepStatus("Verificando versão do firmware"),
            OperationStepStatus("Buscando configurações atuais"),
            OperationStepStatus("Atualizando campos do aplicativo")
        )
    }

    private fun buildFirmwareUpdateSteps(profile: CameraHardwareProfile, firmwareAssetName: String): List<OperationStepStatus> {
        return buildList {
            // The S99wifi_gpio_delay step is added only for camera 2.0, so step indices shift by
            // one between profiles.
            if (profile == CameraHardwareProfile.CAMERA_2_0) {
                add(OperationStepStatus("Reexecutando S99wifi_gpio_delay"))
            }
            add(OperationStepStatus("Encerrando processo majestic"))
            add(OperationStepStatus("Enviando pacote $firmwareAssetName para a câmera"))
            add(OperationStepStatus("Registrando versão recomendada"))
            add(OperationStepStatus("Executando sysupgrade com $firmwareAssetName"))
        }
    }

    private fun isMajesticAlreadyStoppedResult(result: SshResult): Boolean {
        val combinedOutput = buildString {
            append(result.stdout)
            append('\n')
            append(result.stderr)
        }
        // A successful command never counts as "already stopped", even if its output contains one
        // of the phrases below.
        if (result.isSuccess) return false

        // Output text is matched in English and in Portuguese, with and without the accent, so
        // either locale of the kill tool is recognised.
        return combinedOutput.contains("no process", ignoreCase = true) ||
            combinedOutput.contains("not found", ignoreCase = true) ||
            combinedOutput.contains("não encontrado", ignoreCase = true) ||
            combinedOutput.contains("nao encontrado", ignoreCase = true)
    }

    private fun buildFirmwareInfoSummary(state: CameraConfigUiState): String {
        return buildString {
            append("Modelo detectado: ")
            append(state.cameraProfile.displayName)
            state.cameraWlandev?.takeIf { it.isNotBlank() }?.let {
                append('\n')
                append("wlandev: ")
                append(it)
            }
            state.cameraProfile.firmwareAssetName?.let {
                append('\n')
                append("Pacote esperado no app: ")
                append(it)
            }
            state.firmwareVersionTarget?.takeIf { it.isNotBlank() }?.let {
                append('\n')
                append("Versão recomendada: ")
                append(it)
            }
        }
    }

    private fun resolveFirmwareVersionTarget(profile: CameraHardwareProfile): String? {
        return normalizeFirmwareVersionValue(firmwareVersionCatalog.forProfile(profile))
    }

    private suspend fun loadFirmwareAssetBytes(context: Context, assetName: String): ByteArray {
        return withContext(Dispatchers.IO) {
            // The whole asset is read into memory on the IO dispatcher.
            context.assets.open(assetName).use { stream -> stream.readBytes() }
        }
    }

    private fun buildRemoteFirmwarePath(assetName: String): String {
        // The firmware is uploaded under /tmp with the asset's own file name.
        return "/tmp/$assetName"
    }

    private fun evaluateFirmwareVersion(
        profile: CameraHardwareProfile,
        remoteVersionRaw: String?,
        isUrgentFirmwareMarkerMissing: Boolean
    ): FirmwareVersionCheck? {
        val targetVersion = resolveFirmwareVersionTarget(profile)
        val normalizedRemoteVersion = normalizeFirmwareVersionValue(remoteVersionRaw)
        // For camera 2.0, a missing /etc/firmware2.0 marker overrides the version-based warning,
        // even when the version is current.
        val urgentFirmwareWarning = if (profile == CameraHardwareProfile.CAMERA_2_0 && isUrgentFirmwareMarkerMissing) {
            "A ${profile.displayName.lowercase(Locale.ROOT)} não possui o arquivo /etc/firmware2.0. Atualize o firmware com urgência usando o pacote ${profile.firmwareAssetName}."
        } else {
            null
        }
        val detectedWarning = when {
            targetVersion == null -> null
            // An unreadable installed version counts as outdated whenever a target exists.
            normalizedRemoteVersion == null || compareFirmwareVersions(normalizedRemoteVersion, targetVersion) < 0 -> {
                "Firmware desatualizado (instalado: ${normalizedRemoteVersion ?: "desconhecida"}, recomendado: $targetVersion). Abra Ajustes NovaCam e execute a atualização de firmware com a senha de administrador."
            }
            else -> null
        }
        val warningMessage = urgentFirmwareWarning ?: detectedWarning
        // Returns null only when there is no installed version, no target and no warning, leaving
        // nothing to report.
        if (normalizedRemoteVersion == null && targetVersion == null && warningMessage == null) return null
        return FirmwareVersionCheck(
            currentVersion = normalizedRemoteVersion,
            targetVersion = targetVersion,
            isOutdated = warningMessage != null,
            warningMessage = warningMessage
        )
    }

}
