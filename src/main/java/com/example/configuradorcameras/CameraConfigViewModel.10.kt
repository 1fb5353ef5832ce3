package com.example.configuradorcameras

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives camera video settings over shell commands sent through cameraRepository and reports
 * progress, results and errors to the UI through a single state flow.
 */
class CameraConfigViewModel(
    private val cameraRepository: CameraRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(CameraConfigUiState())

    fun toggleVideoCodec(useH265: Boolean) {
        val current = _uiState.value
        if (!current.isOpenIpcUnlocked) {
            _uiState.update {
                it.copy(
                    errorMessage = "Desbloqueie os Ajustes LumenCam antes de alterar o codec.",
                    showDialog = true,
                )
            }
        } else if (!current.isCameraConnected) {
            _uiState.update {
                it.copy(
                    errorMessage = "Conecte-se à câmera antes de alterar o codec.",
                    showDialog = true,
                )
            }
        } else {
            val targetCodec = if (useH265) "h265" else "h264"
            // Trimmed and lowercased with Locale.ROOT so that values such as " H265 " match "h265"
            // whatever the device locale. A null codec never matches, so the change is always
            // sent.
            val currentCodec = current.videoCodec?.trim()?.lowercase(Locale.ROOT)
            // Commands are sent only when the codec actually differs. Otherwise the user just sees
            // a message that the codec is already set.
            if (currentCodec != targetCodec) {
                // The preconditions were checked on the snapshot read above, so the launched
                // coroutine does not recheck unlock or connection state.
                viewModelScope.launch {
                    _uiState.update {
                        it.copy(
                            isLoading = true,
                            statusMessage = "Atualizando codec de vídeo...",
                            errorMessage = null,
                            showDialog = true,
                        )
                    }
                    // Failure from any of the three steps lands in the single catch below. This
                    // covers both a failed Result unwrapped by getOrThrow and a command that
                    // reports !isSuccess.
                    try {
                        val result = cameraRepository
                            .applyCommands(listOf("cli -s .video0.codec $targetCodec"))
                            .getOrThrow()
                        if (!result.isSuccess) {
                            throw IllegalStateException("Comando SSH falhou: ${result.stderr}")
                        }
                        // The streamer must be reloaded for the new codec to take effect.
                        val reloadResult = cameraRepository.reloadMajestic().getOrThrow()
                        if (!reloadResult.isSuccess) {
                            throw IllegalStateException("Falha ao reiniciar o majestic: ${reloadResult.stderr}")
                        }
                        val snapshot = cameraRepository.collectSnapshot().getOrThrow()
                        // applySnapshot is expected to clear isLoading on success. Only the catch
                        // branch resets it here.
                        applySnapshot(
                            snapshot,
                            true,
                            "Codec atualizado para ${if (useH265) "H.265" else "H.264"}.",
                        )
                    } catch (e: Exception) {
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                errorMessage = "Falha ao atualizar codec: ${e.message}",
                                showDialog = true,
                            )
                        }
                    }
                }
                // Returning here skips the "already set" update below, because the coroutine
                // reports its own outcome.
                return
            }
            _uiState.update {
                it.copy(
                    statusMessage = "Codec já está em ${if (useH265) "H.265" else "H.264"}.",
                    errorMessage = null,
                    showDialog = true,
                )
            }
        }
    }

    /**
     * Unlike toggleVideoCodec, this checks unlocking and then connection in nested branches, but
     * the user-visible order of the errors is the same.
     */
    fun applyAdvancedVideoProfile() {
        val current = _uiState.value
        if (!current.isOpenIpcUnlocked) {
            _uiState.update {
                it.copy(
                    errorMessage = "Desbloqueie os Ajustes LumenCam antes de aplicar os ajustes avançados.",
                    showDialog = true,
                )
            }
        } else {
            if (current.isCameraConnected) {
                viewModelScope.launch {
                    _uiState.update {
                        it.copy(
                            isLoading = true,
                            statusMessage = "Aplicando ajustes avançados...",
                            errorMessage = null,
                            showDialog = true,
                        )
                    }
                    try {
                        // The whole profile goes out in one batch, so a failure leaves no
                        // indication of which settings were already written before the reload.
                        val commands = listOf(
                            "cli -s .system.buffer 2048",
                            "cli -s .isp.slowShutter low",
                            "cli -s .isp.drc 300",
                            "cli -s .video0.fps 15",
                            "cli -s .video0.bitrate 512",
                            "cli -s .video0.rcMode avbr",
                            "cli -s .video0.gopSize 2",
                            "cli -s .video0.gopMode normal",
                            "cli -s .isp.blkCnt 5",
                        )
                        val result = cameraRepository.applyCommands(commands).getOrThrow()
                        if (!result.isSuccess) {
                            throw IllegalStateException("Comandos SSH falharam: ${result.stderr}")
                        }
                        // The streamer is reloaded only after every setting is written, so it
                        // restarts once with the complete profile.
                        val reloadResult = cameraRepository.reloadMajestic().getOrThrow()
                        if (!reloadResult.isSuccess) {
                            throw IllegalStateException("Falha ao reiniciar o majestic: ${reloadResult.stderr}")
                        }
                        // The state is refreshed from a fresh snapshot rather than from the values
                        // sent, so the UI shows what the camera actually reports.
                        val snapshot = cameraRepository.collectSnapshot().getOrThrow()
                        applySnapshot(snapshot, true, "Ajustes avançados aplicados com sucesso.")
                    } catch (e: Exception) {
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                errorMessage = "Falha ao aplicar ajustes avançados: ${e.message}",
                                showDialog = true,
                            )
                        }
                    }
                }
                return
            }
            _uiState.update {
                it.copy(
                    errorMessage = "Conecte-se à câmera antes de aplicar os ajustes avançados.",
                    showDialog = true,
                )
            }
        }
    }
}
