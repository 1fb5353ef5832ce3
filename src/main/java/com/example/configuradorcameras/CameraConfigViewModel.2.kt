package com.example.configuradorcameras

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CameraConfigViewModel : ViewModel() {

    private val apkUpdateRepository = ApkUpdateRepository()

    private val _uiState = MutableStateFlow(CameraConfigUiState())

    fun unlockOpenIpcSettings(password: String) {
        // Surrounding whitespace is ignored, so " x " matches "x".
        if (password.trim() == "frataradmin") {
            _uiState.update {
                it.copy(
                    errorMessage = null,
                    isErrorDialogVisible = false,
                    isOpenIpcSettingsUnlocked = true
                )
            }
            // The refresh runs only when a camera is connected at the moment of unlocking.
            // Otherwise the flag is set and nothing is fetched.
            if (_uiState.value.isCameraConnected) {
                viewModelScope.launch { refreshOpenIpcSettingsFromCamera() }
            }
            return
        }
        // A wrong password leaves isOpenIpcSettingsUnlocked as it was, so settings that are
        // already unlocked stay unlocked.
        _uiState.update {
            it.copy(
                statusMessage = null,
                errorMessage = "Senha incorreta.",
                isErrorDialogVisible = true
            )
        }
    }

    fun lockOpenIpcSettings() {
        _uiState.update { it.copy(isOpenIpcSettingsUnlocked = false) }
    }

    /**
     * Closing the dialog also clears the firmware flash flag and resets the monitor state, so a
     * later flash starts from defaults.
     */
    fun dismissStatusDialog() {
        _uiState.update {
            it.copy(
                statusMessage = null,
                errorMessage = null,
                isErrorDialogVisible = false,
                statusDialogDetails = emptyList(),
                isFirmwareFlashRunning = false,
                firmwareUpdateMonitorState = FirmwareUpdateMonitorState()
            )
        }
    }

    fun checkForAppUpdates(userInitiated: Boolean = true) {
        viewModelScope.launch {
            // Background checks (userInitiated = false) keep the current status text and do not
            // show the dialog. Only user-started checks announce "checking".
            _uiState.update {
                it.copy(
                    apkUpdateState = ApkUpdateUiState(status = ApkUpdateStatusType.CHECKING, manifest = it.apkUpdateState.manifest),
                    statusMessage = if (userInitiated) "Verificando atualizações..." else it.statusMessage,
                    errorMessage = null,
                    isErrorDialogVisible = userInitiated,
                    isApkUpdateDialogVisible = false
                )
            }
            try {
                val result = apkUpdateRepository.checkForUpdate()
                _uiState.update {
                    // An available update hides the status dialog and shows the update dialog,
                    // even for background checks.
                    if (result.isUpdateAvailable) {
                        it.copy(
                            apkUpdateState = ApkUpdateUiState(status = ApkUpdateStatusType.AVAILABLE, manifest = result.manifest),
                            statusMessage = null,
                            errorMessage = null,
                            isErrorDialogVisible = false,
                            isApkUpdateDialogVisible = true
                        )
                    } else {
                        it.copy(
                            apkUpdateState = ApkUpdateUiState(status = ApkUpdateStatusType.UP_TO_DATE),
                            statusMessage = if (userInitiated) "Aplicativo já está na versão mais recente." else it.statusMessage,
                            isErrorDialogVisible = userInitiated,
                            isApkUpdateDialogVisible = false
                        )
                    }
                }
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(
                        apkUpdateState = ApkUpdateUiState(status = ApkUpdateStatusType.ERROR, error = error.message),
                        statusMessage = if (userInitiated) null else it.statusMessage,
                        errorMessage = if (userInitiated) "Falha ao verificar atualização: ${error.message}" else it.errorMessage,
                        isErrorDialogVisible = userInitiated && !error.message.isNullOrBlank(),
                        isApkUpdateDialogVisible = false
                    )
                }
            }
        }
    }

}
