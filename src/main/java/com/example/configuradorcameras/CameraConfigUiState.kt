/*
 * Holds, in one immutable value, everything a camera-configuration screen shows: the camera
 * address and text overlays, connection and loading state, status and error messages, firmware,
 * video, recording and photo-upload details, location and compass readings, and a flag for each
 * dialog. Every property has a default, so a bare constructor call gives a complete starting
 * state. Because it is a data class, a change is made by building a new instance with copy and
 * only the changed fields named.
 */
package com.example.configuradorcameras

/**
 * The defaults describe a disconnected, idle camera: no dialog open, no snapshot or image bytes,
 * Idle upload and report states, and UNKNOWN profile and recording status. Numeric entries such as
 * the Wi-Fi timeout "600" and the custom bitrate and fps values are kept as strings. The nullable
 * Booleans mirror, flip and watchdogSpecialEnabled have three states, so null can be told apart
 * from false.
 */
data class CameraConfigUiState(
    val ip: String = DEFAULT_CAMERA_IP,
    val osd1: String = "",
    val osd2: String = "",
    val wifiTimeoutSeconds: String = "600",
    val ssid: String = "",
    val cameraProfile: CameraHardwareProfile = CameraHardwareProfile.UNKNOWN,
    val cameraWlandev: String? = null,
    val isCameraConnected: Boolean = false,
    val isLoading: Boolean = false,
    val statusMessage: String? = null,
    val errorMessage: String? = null,
    val showStatusDialog: Boolean = false,
    val operationSteps: List<OperationStepStatus> = emptyList(),
    val snapshot: CameraSnapshot? = null,
    val apkUpdateState: ApkUpdateUiState = ApkUpdateUiState(),
    val storedNotificationCount: Int = 0,
    val imageBytes: ByteArray? = null,
    val isFetchingImage: Boolean = false,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val compassAzimuth: Float? = null,
    val photoUploadState: PhotoUploadState = PhotoUploadState.Idle,
    val occurrenceSubmitState: OccurrenceSubmitState = OccurrenceSubmitState.Idle,
    // The outcome of the backend and Telegram sends, which arrives after the report has closed.
    val occurrenceFinalMessage: String? = null,
    val lastUploadedPhotoAt: Long? = null,
    val isSendingStoredNotifications: Boolean = false,
    val showOpenWifiSettingsButton: Boolean = false,
    val appVersionName: String = "3.2.1",
    val appVersionCode: Int = 30201,
    val firmwareVersionTarget: String? = null,
    val projectCode: String? = null,
    val pointCode: String? = null,
    val firmwareVersionCurrent: String? = null,
    val isFirmwareUpdateRecommended: Boolean = false,
    val firmwareUpdatePromptMessage: String? = null,
    val isOpenIpcUnlocked: Boolean = false,
    val mirror: Boolean? = null,
    val flip: Boolean? = null,
    val videoBitrateKbps: Int? = null,
    val bitratePreset: BitratePreset = BitratePreset.MEDIUM,
    val bitrateCustomValue: String = "",
    val videoFps: Int? = null,
    val fpsPreset: FpsPreset = FpsPreset.MEDIUM,
    val fpsCustomValue: String = "",
    val videoCodec: String? = null,
    val persistentConfig: CameraPersistentConfig? = null,
    val firmwareInfoText: String? = null,
    val firmwareUpdateMonitor: FirmwareUpdateMonitorState = FirmwareUpdateMonitorState(),
    val showFirmwareInfoDialog: Boolean = false,
    val showUrgentFirmwareUpdateDialog: Boolean = false,
    val showPotentialCameraDialog: Boolean = false,
    val showOverlayBootstrapDialog: Boolean = false,
    val showOverlayRestartDialog: Boolean = false,
    val overlayFallbackIp: String? = null,
    val showClearConfigDialog: Boolean = false,
    val showRebootDialog: Boolean = false,
    val showFormatSdDialog: Boolean = false,
    val showUpdatePromptDialog: Boolean = false,
    val recordingStatus: RecordingStatus = RecordingStatus.UNKNOWN,
    val recordingStatusMessage: String? = null,
    val recordingsState: RecordingsBrowserState = RecordingsBrowserState(),
    val watchdogSpecialEnabled: Boolean? = null
)
