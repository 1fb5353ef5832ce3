package com.example.configuradorcameras

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CameraConfigViewModel(
    private val cameraRepository: CameraRepository = CameraRepository()
) : ViewModel() {

    private val _uiState = MutableStateFlow(CameraConfigUiState())

    fun applyAppDefaults() {
        val value = _uiState.value
        val osd1 = value.osd1.trim()
        val osd2 = value.osd2.trim()
        val snapshot = value.snapshot
        // A null template means neither trimmed field can form one; the check runs synchronously
        // so no busy state or coroutine is started for empty input.
        val template = resolveOsdTemplate(osd1, osd2, snapshot?.osdTemplate)
        if (template == null) {
            _uiState.update {
                it.copy(
                    errorMessage = "Informe pelo menos um valor para OSD 1 ou OSD 2.",
                    showStatusDialog = true
                )
            }
            return
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isBusy = true,
                    statusMessage = "Aplicando configurações de OSD...",
                    errorMessage = null,
                    showStatusDialog = true
                )
            }
            try {
                // The template is passed as a single quoted shell argument so spaces or special
                // characters in the OSD text stay one value for cli.
                val commands = listOf("cli -s .osd.template " + singleQuoted(template))

                // getOrThrow turns a transport failure into an exception, while a completed
                // command with a failing status is thrown explicitly below; both end in the same
                // catch.
                val applyResult = cameraRepository.applyCommands(commands).getOrThrow()
                if (!applyResult.isSuccess()) {
                    throw IllegalStateException("Comandos SSH falharam: ${applyResult.stderr}")
                }

                // Reload runs only after the template was written, and the config is persisted
                // only after both succeed, so a failed step leaves the saved OSD values unchanged.
                val reloadResult = cameraRepository.reloadMajestic().getOrThrow()
                if (!reloadResult.isSuccess()) {
                    throw IllegalStateException("Falha ao reiniciar o serviço majestic: ${reloadResult.stderr}")
                }

                persistConfig {
                    it.copy(
                        osd1 = osd1,
                        osd2 = osd2
                    )
                }

                // A fresh snapshot is read back so the screen shows what the camera reports rather
                // than what was sent.
                val newSnapshot = cameraRepository.collectSnapshot().getOrThrow()
                applySnapshot(
                    snapshot = newSnapshot,
                    showDialog = true,
                    overrideStatusMessage = "OSD atualizado com sucesso."
                )
            } catch (exception: Exception) {
                // Every failure path clears isBusy here; without it the UI would stay locked after
                // an error.
                _uiState.update {
                    it.copy(
                        isBusy = false,
                        errorMessage = "Falha ao aplicar OSD: ${exception.message}",
                        showStatusDialog = true
                    )
                }
            }
        }
    }

    fun applyWifiTimeout() {
        val value = _uiState.value.wifiTimeoutSeconds.toIntOrNull()
        if (value == null) {
            _uiState.update {
                it.copy(
                    errorMessage = "Informe um tempo válido em segundos.",
                    showStatusDialog = true
                )
            }
            return
        }
        // Values below 60 are rejected before any coroutine starts, so the repository never sees
        // them; statusMessage is cleared so only the error shows.
        if (value < 60) {
            _uiState.update {
                it.copy(
                    statusMessage = null,
                    errorMessage = "O tempo Wi-Fi deve ser de, no mínimo, 60 segundos.",
                    showStatusDialog = true
                )
            }
            return
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isBusy = true,
                    statusMessage = "Aplicando tempo de desconexão Wi-Fi...",
                    showStatusDialog = true
                )
            }
            try {
                cameraRepository.writeWifiTimeout(value).getOrThrow()

                // Persisted only after the camera write succeeded, so the stored timeout never
                // gets ahead of the device.
                persistConfig {
                    it.copy(wifiTimeoutSeconds = value)
                }

                _uiState.update {
                    it.copy(
                        isBusy = false,
                        statusMessage = "Tempo de desconexão atualizado para $value segundos.",
                        showStatusDialog = true
                    )
                }
            } catch (exception: Exception) {
                _uiState.update {
                    it.copy(
                        isBusy = false,
                        errorMessage = "Falha ao aplicar tempo de desconexão: ${exception.message}",
                        showStatusDialog = true
                    )
                }
            }
        }
    }

}
