package com.example.configuradorcameras

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.text.Regex

class CameraConfigViewModel(
    private val cameraRepository: CameraRepository,
    private val pushoverRepository: PushoverRepository,
    private val apkUpdateRepository: ApkUpdateRepository,
    private val firebaseRepository: FirebaseRepository,
    private val firmwareVersionCatalog: FirmwareVersionCatalog
) : ViewModel() {
    companion object {
        private const val ADMIN_PASSWORD = "ADMIN_PASSWORD_PLACEHOLDER"
        private const val FIRMWARE_UPDATE_LOG_CHAR_LIMIT = 24_000
        private const val SIMULATE_CAMERA_CONNECTED = false
        /**
         * Matches ANSI escape sequences such as colour codes, so they can be removed from captured
         * log text.
         */
        private val ANSI_ESCAPE_REGEX = Regex("\\u001B\\[[;\\d]*[ -/]*[@-~]")
        /**
         * Matches a 1–3 digit number directly before a percent sign; the lookbehind skips digits
         * inside longer numbers, so in "1234%" nothing matches rather than "234".
         */
        private val PERCENTAGE_REGEX = Regex("(?<!\\d)(\\d{1,3})%")
    }

    private val _uiState = MutableStateFlow(CameraConfigUiState())
    val uiState: StateFlow<CameraConfigUiState> = _uiState.asStateFlow()

    /**
     * The stored notification count is loaded once when the view model is created.
     */
    init {
        viewModelScope.launch {
            refreshStoredNotificationCount()
        }
    }

    /**
     * Changing the IP means a different camera, so every value learned from the previous one is
     * reset along with any pending confirmation, running update or rebooting flag.
     */
    fun updateIp(ip: String) {
        _uiState.update {
            it.copy(
                ip = ip.trim(),
                hardwareProfile = CameraHardwareProfile.UNKNOWN,
                latestFirmwareVersion = null,
                isRtspConfirmPending = false,
                isFirmwareSyncing = false,
                firmwareSyncError = null,
                remoteFirmwareUpdateConfig = null,
                remoteFirmwareUpdateConfigMessage = null,
                remoteFirmwareUpdateManifest = null,
                remoteFirmwareUpdateManifestLoading = false,
                remoteFirmwareUpdateManifestMessage = null,
                cameraWorkspaceRoot = null,
                isFirmwareUpdateRunning = false,
                isFirmwareUpdateConfirmPending = false,
                isCameraRebooting = false,
                recordingStatus = RecordingStatus.UNKNOWN,
                recordingsBrowserState = RecordingsBrowserState(),
                firmwareUpdateMonitorState = FirmwareUpdateMonitorState()
            )
        }
    }

    fun updateOsd1(value: String) {
        _uiState.update {
            it.copy(
                osd1 = value
            )
        }
    }

    fun updateOsd2(value: String) {
        _uiState.update {
            it.copy(
                osd2 = value
            )
        }
    }

    fun updateSyncContext(projectCode: String?, pointCode: String?) {
        _uiState.update {
            it.copy(
                manualProjectCode = projectCode?.trim()?.takeIf(String::isNotEmpty),
                manualPointName = pointCode?.trim()?.takeIf(String::isNotEmpty)
            )
        }
    }

    fun clearSyncContext() {
        _uiState.update {
            it.copy(
                manualProjectCode = null,
                manualPointName = null
            )
        }
    }

    fun updateWifiTimeoutInput(value: String) {
        // Only digits are kept, so "3 0s" becomes "30"; a value of only non-digits leaves the
        // field empty.
        val sanitized = value.filter { it.isDigit() }
        _uiState.update { state ->
            state.copy(
                wifiTimeoutInput = sanitized
            )
        }
    }

    fun updateSsidInput(value: String) {
        val normalizedSsid = normalizeSsidForDisplay(value)
        _uiState.update { state ->
            state.copy(
                ssidInput = normalizedSsid
            )
        }
    }

    fun updateLocation(latitude: Double?, longitude: Double?) {
        _uiState.update {
            it.copy(
                deviceLatitude = latitude,
                deviceLongitude = longitude
            )
        }
    }

    fun updateCompass(azimuth: Float?) {
        _uiState.update {
            it.copy(deviceAzimuthDegrees = azimuth)
        }
    }

    fun updateBitrateCustomInput(value: String) {
        val sanitized = value.filter { it.isDigit() }
        _uiState.update {
            it.copy(
                bitrateCustomValue = sanitized
            )
        }
    }

    fun selectBitratePreset(preset: BitratePreset) {
        _uiState.update { state ->
            state.copy(
                bitratePreset = preset,
                bitrateCustomValue = if (preset == BitratePreset.CUSTOM) {
                    // When switching to a custom bitrate with an empty field, the field is
                    // prefilled with the camera's current bitrate; it stays empty if that is
                    // unknown too. Text the user already typed is kept.
                    state.bitrateCustomValue.ifBlank {
                        state.videoBitrateKbps?.toString().orEmpty()
                    }
                } else {
                    // Leaving the custom preset keeps the typed value, so returning to custom
                    // restores it.
                    state.bitrateCustomValue
                }
            )
        }
    }

    fun updateFpsCustomInput(value: String) {
        val sanitized = value.filter { it.isDigit() }
        _uiState.update {
            it.copy(
                fpsCustomValue = sanitized
            )
        }
    }

    fun selectFpsPreset(preset: FpsPreset) {
        _uiState.update { state ->
            state.copy(
                fpsPreset = preset,
                fpsCustomValue = if (preset == FpsPreset.CUSTOM) {
                    // Same prefill rule as for bitrate: an empty custom FPS field takes the
                    // camera's current FPS.
                    state.fpsCustomValue.ifBlank {
                        state.videoFps?.toString().orEmpty()
                    }
                } else {
                    state.fpsCustomValue
                }
            )
        }
    }

}
