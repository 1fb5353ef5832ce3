package com.example.configuradorcameras

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the camera configuration screen state and runs configuration changes on the camera,
 * persisting settings only after the camera accepts them.
 */
class CameraConfigViewModel(
    private val preferences: CameraConfigPreferences,
    private val application: Application,
    private val cameraRepository: CameraRepository = CameraRepository(application),
    private val updateRepository: UpdateRepository = UpdateRepository()
) : ViewModel() {
    private val _uiState: MutableStateFlow<CameraConfigUiState> = MutableStateFlow(CameraConfigUiState())
    fun applyFlip(enabled: Boolean) {
        val currentState = _uiState.value
        // Checked before launching, so a disconnected camera never starts a coroutine and only an
        // error message is set.
        if (!currentState.isCameraConnected) {
            _uiState.update { state ->
                state.copy(
                    errorMessage = "Conecte-se à câmera antes de ajustar o flip.",
                    isErrorStatus = true
                )
            }
            return
        }

        viewModelScope.launch {
            _uiState.update { state ->
                state.copy(
                    isApplyingChanges = true,
                    status = "Atualizando flip...",
                    errorMessage = null,
                    isErrorStatus = true
                )
            }
            try {
                val command = listOf("cli -s .image.flip ${toShellValue(enabled)}")
                // getOrThrow turns a repository failure into an exception so that it and a failed
                // command both end in the same catch block.
                val result = cameraRepository.applyCommands(command).getOrThrow()
                if (!result.isSuccess()) {
                    throw IllegalStateException("Comando SSH falhou: ${result.stderr}")
                }
                // Majestic is reloaded after the flip command so the new setting takes effect, and
                // a failed reload aborts before anything is persisted.
                val reloadResult = cameraRepository.reloadMajestic().getOrThrow()
                if (!reloadResult.isSuccess()) {
                    throw IllegalStateException("Falha ao reiniciar o majestic: ${reloadResult.stderr}")
                }
                // Persisted only after both the command and the reload succeed, so a failure
                // earlier leaves the stored config unchanged.
                persistConfig { it.copy(flipVideo = enabled) }
                // If the snapshot fails, the catch block reports an error even though the flip was
                // already applied and persisted.
                val snapshot = cameraRepository.collectSnapshot().getOrThrow()
                applySnapshot(snapshot, showDialog = true, overrideStatusMessage = "Flip atualizado com sucesso.")
            } catch (error: Exception) {
                // Clears isApplyingChanges but leaves the in-progress status text in place.
                _uiState.update { state ->
                    state.copy(
                        isApplyingChanges = false,
                        errorMessage = "Falha ao atualizar flip: ${error.message}",
                        isErrorStatus = true
                    )
                }
            }
        }
    }
    fun applyWatchdogSpecialMode(enabled: Boolean) {
        val currentState = _uiState.value
        // The unlock check runs first, so a locked screen shows the unlock message even when the
        // camera is also disconnected.
        if (!currentState.isOpenIpcUnlocked) {
            _uiState.update { state ->
                state.copy(
                    errorMessage = "Desbloqueie os Ajustes ExemploIPC antes de alterar o watchdog especial.",
                    isErrorStatus = true
                )
            }
            return
        }
        if (!currentState.isCameraConnected) {
            _uiState.update { state ->
                state.copy(
                    errorMessage = "Conecte-se à câmera antes de alterar o watchdog especial.",
                    isErrorStatus = true
                )
            }
            return
        }

        viewModelScope.launch {
            _uiState.update { state ->
                state.copy(
                    isApplyingChanges = true,
                    status = "Atualizando modo de watchdog especial...",
                    errorMessage = null,
                    isErrorStatus = true
                )
            }
            try {
                val setResult = cameraRepository.setWatchdogSpecialEnabled(enabled).getOrThrow()
                if (!setResult.isSuccess()) {
                    throw IllegalStateException("Comando SSH falhou: ${setResult.stderr}")
                }

                // If the mode can't be read back, assume the requested value was applied
                val actualEnabled = cameraRepository.isWatchdogSpecialEnabled().getOrDefault(enabled)
                // The state reflects the value read back from the camera, which may differ from
                // the requested one.
                _uiState.update { state ->
                    state.copy(
                        isApplyingChanges = false,
                        status = if (actualEnabled) {
                            "Modo de watchdog especial ativado."
                        } else {
                            "Modo de watchdog especial desativado."
                        },
                        errorMessage = null,
                        isErrorStatus = true,
                        hasWatchdogSpecialMode = actualEnabled
                    )
                }
            } catch (error: Exception) {
                _uiState.update { state ->
                    state.copy(
                        isApplyingChanges = false,
                        errorMessage = "Falha ao atualizar watchdog especial: ${error.message}",
                        isErrorStatus = true
                    )
                }
            }
        }
    }
}
