package com.example.configuradorcameras

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CameraConfigViewModel : ViewModel() {
    private val cameraRepository = CameraRepository(viewModelScope)

    internal val pushoverRepository: PushoverRepository = PushoverRepository()
    private val _uiState = MutableStateFlow(CameraConfigUiState())

    fun submitOccurrence(
        occurrenceName: String,
        description: String,
        projectCode: String?,
        pointCode: String?,
        pointName: String?,
        photoFiles: List<File>
    ) {
        // The name is validated after trimming, so input made only of whitespace is rejected
        // before any state change or background work.
        val normalizedName = occurrenceName.trim()
        if (normalizedName.isEmpty()) {
            _uiState.update {
                it.copy(
                    occurrenceSubmitState = OccurrenceSubmitState.Failure(
                        "Informe o nome da ocorrência."
                    )
                )
            }
            return
        }

        val state = _uiState.value
        // Fallback order: trimmed argument if non-empty, then the current state value, then a
        // fixed placeholder. A blank argument like "  " falls through the same way as null.
        val normalizedProjectCode = projectCode?.trim().takeUnless { it.isNullOrEmpty() }
            ?: state.projectCode
            ?: "SEM_PROJETO"
        val normalizedPointCode = pointCode?.trim().takeUnless { it.isNullOrEmpty() }
            ?: state.pointCode
            ?: "SEM_PONTO"
        // `osd1` is trimmed and used only if not blank, so a state holding only spaces still gets
        // the placeholder.
        val normalizedPointName = pointName?.trim().takeUnless { it.isNullOrEmpty() }
            ?: state.osd1.trim().ifBlank { "SEM_NOME_PONTO" }

        // Everything from here on runs off the caller's thread. It reads the `state` snapshot
        // taken above, so edits to `_uiState` after this launch are not seen by the save or the
        // notifications.
        viewModelScope.launch(Dispatchers.IO) {
            _uiState.update {
                it.copy(
                    loadMessage = null,
                    occurrenceSubmitState = OccurrenceSubmitState.Saving
                )
            }

            try {
                // A blank IP is stored and sent as a placeholder rather than an empty string.
                val cameraIp = state.ip.ifBlank { "sem_camera" }
                val saveResult = pushoverRepository.storeOccurrence(
                    occurrenceName = normalizedName,
                    description = description.trim(),
                    projectCode = normalizedProjectCode,
                    pointCode = normalizedPointCode,
                    pointName = normalizedPointName,
                    cameraIp = cameraIp,
                    latitude = state.latitude,
                    longitude = state.longitude,
                    compassAzimuth = state.compassAzimuth,
                    photoFiles = photoFiles.filter { it.exists() }
                )

                if (saveResult.isSuccess) {
                    val occurrenceId = saveResult.getOrNull()?.toInt()
                    // This counts every file passed in, including ones dropped by the `exists()`
                    // filter. With 3 files of which 1 is missing, the text says 3 photos while
                    // only 2 were stored.
                    val totalPhotos = photoFiles.size

                    _uiState.update {
                        it.copy(
                            occurrenceSubmitState = OccurrenceSubmitState.Success(
                                "Ocorrência registrada localmente (${totalPhotos} foto(s))."
                            )
                        )
                    }

                    // This second launch has no dispatcher, so it uses the scope's default. The
                    // outer job finishes with Success already shown; this block may later replace
                    // that message with the final outcome.
                    viewModelScope.launch {
                        var pushReady = false
                        try {
                            // Any exception from `fetchSecrets` is swallowed and only leaves
                            // `pushReady` false, so it can never turn the earlier Success into a
                            // Failure.
                            val secretsResult = pushoverRepository.fetchSecrets()
                            if (secretsResult.isSuccess) {
                                pushReady = true
                            }
                        } catch (_: Exception) {
                        }

                        val telegramResult = runCatching {
                            if (photoFiles.isEmpty()) {
                                TelegramNotificationSender.sendOccurrenceMessage(
                                    occurrenceName = normalizedName,
                                    description = description.trim(),
                                    projectCode = normalizedProjectCode,
                                    pointCode = normalizedPointCode,
                                    pointName = normalizedPointName,
                                    cameraIp = cameraIp,
                                    latitude = state.latitude,
                                    longitude = state.longitude,
                                    compassAzimuth = state.compassAzimuth
                                )
                            } else {
                                TelegramNotificationSender.sendOccurrencePhotos(
                                    occurrenceName = normalizedName,
                                    description = description.trim(),
                                    projectCode = normalizedProjectCode,
                                    pointCode = normalizedPointCode,
                                    pointName = normalizedPointName,
                                    cameraIp = cameraIp,
                                    latitude = state.latitude,
                                    longitude = state.longitude,
                                    compassAzimuth = state.compassAzimuth,
                                    photoFiles = photoFiles.mapIndexed { index, photoFile ->
                                        TelegramPhotoPayload(
                                            fileName = "photo_${index + 1}.jpg",
                                            bytes = photoFile.readBytes()
                                        )
                                    }
                                )
                            }
                        }

                        val telegramMessage = telegramResult.fold(
                            onSuccess = { sendResult ->
                                when (sendResult) {
                                    // A disabled sender gives null, which the final message treats
                                    // the same as a successful send.
                                    TelegramSendResult.Disabled -> null
                                    is TelegramSendResult.Error -> sendResult.message
                                    is TelegramSendResult.Sent -> {
                                        // The stored Telegram payload is deleted only when at
                                        // least one photo went out. A text-only send keeps it.
                                        // With `occurrenceId` null, the repository call still gets
                                        // null.
                                        val sentPhotoCount = sendResult.photoCount
                                        if (sentPhotoCount > 0) {
                                            pushoverRepository.deleteOccurrenceTelegramPayload(occurrenceId)
                                        }
                                        null
                                    }
                                }
                            },
                            onFailure = { it.message ?: "Erro ao enviar ocorrência ao Telegram." }
                        )

                        // Backend readiness wins over the Telegram result. If `fetchSecrets`
                        // succeeds, the message reports the backend even when the Telegram send
                        // failed, and `telegramMessage` is dropped.
                        val finalMessage = when {
                            pushReady -> "Ocorrência enviada para o backend (${totalPhotos} foto(s))."
                            telegramMessage == null -> "Ocorrência registrada localmente e enviada ao Telegram (${totalPhotos} foto(s))."
                            else -> "Ocorrência salva localmente. Backend indisponível: $telegramMessage"
                        }

                        _uiState.update {
                            it.copy(
                                occurrenceSubmitState = OccurrenceSubmitState.Success(finalMessage)
                            )
                        }
                    }
                } else {
                    val errorMessage = saveResult.exceptionOrNull()?.message ?: "Erro ao salvar ocorrência."
                    _uiState.update {
                        it.copy(
                            occurrenceSubmitState = OccurrenceSubmitState.Failure(errorMessage)
                        )
                    }
                }
            } catch (error: Exception) {
                val errorMessage = error.message ?: "Erro ao registrar ocorrência."
                _uiState.update {
                    it.copy(
                        occurrenceSubmitState = OccurrenceSubmitState.Failure(errorMessage)
                    )
                }
            }
        }
    }

    /**
     * On success, `isOpenIpcRefreshing` is not reset here, so it stays true unless `applySnapshot`
     * clears it. The catch path resets it.
     */
    private suspend fun refreshOpenIpcSettingsFromCamera() {
        _uiState.update { it.copy(isOpenIpcRefreshing = true) }
        try {
            val snapshot = cameraRepository.collectSnapshot().getOrThrow()
            applySnapshot(snapshot, false)
            // Also refresh watchdog status
            val watchdog = cameraRepository.isWatchdogSpecialEnabled().getOrNull()
            _uiState.update { it.copy(isWatchdogSpecialActive = watchdog) }

        } catch (error: Exception) {
            _uiState.update {
                it.copy(
                    isOpenIpcRefreshing = false,
                    loadMessage = "Falha ao carregar ajustes: ${error.message}",
                    isLoadError = true
                )
            }
        }
    }

    /**
     * `getOrThrow` means a failed write leaves `persistentConfig` untouched in state and rethrows
     * to the caller. With no config yet, the transform starts from the defaults.
     */
    private suspend fun persistConfig(transform: (CameraPersistentConfig) -> CameraPersistentConfig) {
        val currentConfig = _uiState.value.persistentConfig ?: CameraPersistentConfig()
        val updatedConfig = transform(currentConfig)
        cameraRepository.writePersistentConfig(updatedConfig).getOrThrow()
        _uiState.update {
            it.copy(persistentConfig = updatedConfig)
        }
    }

    private fun formatCommandOutput(result: SshResult): String {
        val stdout = stripAnsi(result.stdout).trimEnd()
        val stderr = stripAnsi(result.stderr).trimEnd()
        return buildString {
            if (stdout.isNotBlank()) {
                append(stdout)
            }
            if (stderr.isNotBlank()) {
                // The blank line goes in only when stdout was written, so output with only stderr
                // starts directly with the "stderr:" header.
                if (isNotEmpty()) {
                    append("\n\n")
                }
                append("stderr:\n")
                append(stderr)
            }
        }.ifBlank { "Nenhuma saída retornada." }
    }
}
