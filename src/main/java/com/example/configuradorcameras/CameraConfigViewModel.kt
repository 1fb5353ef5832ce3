/*
 * Holds the whole state of a camera configuration screen in one immutable CameraConfigUiState,
 * which is replaced through _uiState.update and exposed as uiState. Public methods check their
 * preconditions on the caller's thread. They then launch coroutines in viewModelScope that call
 * CameraRepository, advance the numbered operationSteps, and finish by writing statusMessage or
 * errorMessage together with showStatusDialog. A connection gates most camera actions:
 * applySnapshot sets isCameraConnected, and reboots, restarts and failed connections clear it. App
 * updates, stored notifications, photo records and occurrence reports go through the other
 * repositories and report back through the same state.
 */
package com.example.configuradorcameras

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.Locale
import kotlin.math.max
import kotlin.text.Regex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.threeten.bp.LocalDate

/**
 * Repositories come in through the constructor. The three internal ones can be reached by other
 * code in the module, and the other two only here. The view model keeps no Android Context: the
 * methods that need one, for the APK install and for loading the firmware asset, receive it as a
 * parameter for that call only.
 */
class CameraConfigViewModel(
    internal val cameraRepository: CameraRepository,
    internal val pushoverRepository: PushoverRepository,
    private val apkUpdateRepository: ApkUpdateRepository,
    internal val firebaseRepository: FirebaseRepository,
    private val firmwareVersionCatalog: FirmwareVersionCatalog
) : ViewModel() {
    companion object {
        /**
         * Caps consoleText. appendFirmwareUpdateLog keeps only the newest 24,000 characters, so a
         * long sysupgrade stream loses its oldest output instead of growing the state without
         * limit.
         */
        private const val FIRMWARE_UPDATE_LOG_CHAR_LIMIT = 24_000
        private const val SIMULATE_CAMERA_CONNECTED = false
        /**
         * Matches terminal control sequences: ESC and '[', then digits and semicolons, optional
         * intermediate bytes from space to '/', and one final byte from '@' to '~', as in color
         * codes. stripAnsi removes them before output is shown in the log or scanned for
         * percentages.
         */
        private val ANSI_ESCAPE_REGEX = Regex("\\u001B\\[[;\\d]*[ -/]*[@-~]")
        /**
         * Captures one to three digits right before '%' when no other digit precedes them. In
         * "copy 45% ... 100%" the matches are 45 and 100. "1234%" yields no match, because the
         * lookbehind rejects any start inside the number and three digits starting at the first
         * one cannot reach the sign.
         */
        private val PERCENTAGE_REGEX = Regex("(?<!\\d)(\\d{1,3})%")
    }

    /**
     * Every mutation goes through update with copy, so each coroutine applies its change to the
     * latest value instead of a stale read. update may run its lambda more than once under
     * contention, so the lambdas only build new state.
     */
    private val _uiState = MutableStateFlow(CameraConfigUiState())
    val uiState: StateFlow<CameraConfigUiState> = _uiState.asStateFlow()

    /**
     * The typed camera IP; MainActivity saves each distinct value to app_prefs.
     */
    val ipAddress: Flow<String> = _uiState.map { it.ip }.distinctUntilChanged()

    // Refreshes run one at a time, so the count read at start cannot overwrite a later one.
    private val storedNotificationCountLock = Mutex()

    /**
     * Loads the count of locally stored notifications once, when the view model is created, so
     * storedNotificationCount is set before any store or send call runs.
     */
    init {
        viewModelScope.launch {
            refreshStoredNotificationCount()
        }
    }

    /**
     * Changing the IP means a different camera, so the profile, recording status, recordings
     * listing and firmware monitor learned from the previous one are reset.
     */
    fun updateIp(ip: String) {
        // The IP is trimmed here. isCameraConnected and the snapshot-derived fields are left as
        // they were; the next connection attempt clears the connection flag itself before it
        // pings.
        _uiState.update {
            it.copy(
                ip = ip.trim(),
                cameraProfile = CameraHardwareProfile.UNKNOWN,
                recordingStatus = RecordingStatus.UNKNOWN,
                recordingsState = RecordingsBrowserState(),
                firmwareUpdateMonitor = FirmwareUpdateMonitorState()
            )
        }
    }

    /**
     * Stores the text untrimmed. applyAppDefaults trims both OSD values when it builds the
     * template, and submitOccurrence trims osd1 when it uses it as a point name.
     */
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

    /**
     * Blank or whitespace-only codes become null. submitOccurrence then falls through to its
     * placeholder codes, and uploadPhoto turns null into an empty string.
     */
    fun updateSyncContext(projectCode: String?, pointCode: String?) {
        _uiState.update {
            it.copy(
                projectCode = projectCode?.trim()?.takeIf(String::isNotEmpty),
                pointCode = pointCode?.trim()?.takeIf(String::isNotEmpty)
            )
        }
    }

    fun clearSyncContext() {
        _uiState.update {
            it.copy(
                projectCode = null,
                pointCode = null
            )
        }
    }

    /**
     * Keeps digits only, so "1,800" becomes "1800" and a pasted "-5" becomes "5". The result may
     * be empty, and applyWifiTimeout rejects that as invalid.
     */
    fun updateWifiTimeoutInput(value: String) {
        val sanitized = value.filter { it.isDigit() }
        _uiState.update { state ->
            state.copy(
                wifiTimeoutSeconds = sanitized
            )
        }
    }

    /**
     * The field holds the display form that extractSsidSuffix returns. applySsid adds the camera
     * prefix back through ensureCameraSsidPrefix before it writes to the camera.
     */
    fun updateSsidInput(value: String) {
        val normalizedSsid = normalizeSsidForDisplay(value)
        _uiState.update { state ->
            state.copy(
                ssid = normalizedSsid
            )
        }
    }

    /**
     * Null coordinates are stored as given. They are copied into photo metadata, stored
     * notifications and occurrence reports at the moment those calls start, and later updates do
     * not reach records already started.
     */
    fun updateLocation(latitude: Double?, longitude: Double?) {
        _uiState.update {
            it.copy(
                latitude = latitude,
                longitude = longitude
            )
        }
    }

    fun updateCompass(azimuth: Float?) {
        _uiState.update {
            it.copy(compassAzimuth = azimuth)
        }
    }

    /**
     * Uses the same digit filter as the Wi-Fi timeout. It does not switch bitratePreset, so the
     * typed digits only take effect while CUSTOM is selected.
     */
    fun updateBitrateCustomInput(value: String) {
        val sanitized = value.filter { it.isDigit() }
        _uiState.update {
            it.copy(
                bitrateCustomValue = sanitized
            )
        }
    }

    /**
     * Choosing CUSTOM pre-fills an empty custom field with the bitrate last read from the camera.
     * With videoBitrateKbps 1024 and an empty field, the field becomes "1024"; if nothing was
     * read, it stays empty. The other presets leave the custom text untouched for a later switch
     * back.
     */
    fun selectBitratePreset(preset: BitratePreset) {
        _uiState.update { state ->
            state.copy(
                bitratePreset = preset,
                bitrateCustomValue = if (preset == BitratePreset.CUSTOM) {
                    state.bitrateCustomValue.ifBlank {
                        state.videoBitrateKbps?.toString().orEmpty()
                    }
                } else {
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

    /**
     * Works like selectBitratePreset for frame rate. CUSTOM with an empty field takes videoFps, so
     * 20 becomes "20", and a non-empty field is kept as typed.
     */
    fun selectFpsPreset(preset: FpsPreset) {
        _uiState.update { state ->
            state.copy(
                fpsPreset = preset,
                fpsCustomValue = if (preset == FpsPreset.CUSTOM) {
                    state.fpsCustomValue.ifBlank {
                        state.videoFps?.toString().orEmpty()
                    }
                } else {
                    state.fpsCustomValue
                }
            )
        }
    }

    /**
     * The entered text is trimmed and compared with a fixed string held in the code. A match
     * clears any error, closes the status dialog and sets isOpenIpcUnlocked.
     */
    fun unlockOpenIpcSettings(password: String) {
        if (password.trim() == "frataradmin") {
            _uiState.update {
                it.copy(
                    errorMessage = null,
                    showStatusDialog = false,
                    isOpenIpcUnlocked = true
                )
            }
            // Unlocking while connected reloads the camera settings in the background, so the
            // unlocked section shows current values. When no camera is connected, nothing is
            // fetched until the next connection.
            if (_uiState.value.isCameraConnected) {
                viewModelScope.launch { refreshOpenIpcSettingsFromCamera() }
            }
            return
        }
        // A wrong password leaves isOpenIpcUnlocked as it was, so settings that are
        // already unlocked stay unlocked.
        _uiState.update {
            it.copy(
                statusMessage = null,
                errorMessage = "Senha incorreta.",
                showStatusDialog = true
            )
        }
    }

    /**
     * Only clears the flag. Values already loaded from the camera stay in state.
     */
    fun lockOpenIpcSettings() {
        _uiState.update { it.copy(isOpenIpcUnlocked = false) }
    }

    /**
     * Closing the status dialog also resets firmwareUpdateMonitor, which discards the firmware
     * console log. After this call the log of a finished or failed update can no longer be shown.
     */
    fun dismissStatusDialog() {
        _uiState.update {
            it.copy(
                statusMessage = null,
                errorMessage = null,
                showStatusDialog = false,
                firmwareUpdateMonitor = FirmwareUpdateMonitorState()
            )
        }
    }

    /**
     * With userInitiated false the check runs silently: the current status text is kept, no status
     * dialog opens, and only an available update shows, through showUpdatePromptDialog.
     */
    fun checkForAppUpdates(userInitiated: Boolean = true) {
        viewModelScope.launch {
            // While the status is CHECKING, the manifest from an earlier check is carried over
            // into the new ApkUpdateUiState.
            _uiState.update {
                it.copy(
                    apkUpdateState = ApkUpdateUiState(status = ApkUpdateStatusType.CHECKING, manifest = it.apkUpdateState.manifest),
                    statusMessage = if (userInitiated) "Verificando atualizações..." else it.statusMessage,
                    errorMessage = null,
                    showStatusDialog = userInitiated,
                    showUpdatePromptDialog = false
                )
            }
            try {
                val result = apkUpdateRepository.checkForUpdate()
                _uiState.update {
                    // An available update stores the new manifest and opens the prompt dialog
                    // instead of the status dialog. Up to date closes the prompt and reports only
                    // when the user asked for the check.
                    if (result.isUpdateAvailable) {
                        it.copy(
                            apkUpdateState = ApkUpdateUiState(status = ApkUpdateStatusType.AVAILABLE, manifest = result.manifest),
                            statusMessage = null,
                            errorMessage = null,
                            showStatusDialog = false,
                            showUpdatePromptDialog = true
                        )
                    } else {
                        it.copy(
                            apkUpdateState = ApkUpdateUiState(status = ApkUpdateStatusType.UP_TO_DATE),
                            statusMessage = if (userInitiated) "Aplicativo já está na versão mais recente." else it.statusMessage,
                            showStatusDialog = userInitiated,
                            showUpdatePromptDialog = false
                        )
                    }
                }
            } catch (error: Exception) {
                // After a failure, a check the user started shows the error dialog only when the
                // exception has a non-blank message. A silent check keeps the previous status and
                // error text, so its failure is visible only in apkUpdateState.
                _uiState.update {
                    it.copy(
                        apkUpdateState = ApkUpdateUiState(status = ApkUpdateStatusType.ERROR, error = error.message),
                        statusMessage = if (userInitiated) null else it.statusMessage,
                        errorMessage = if (userInitiated) "Falha ao verificar atualização: ${error.message}" else it.errorMessage,
                        showStatusDialog = userInitiated && !error.message.isNullOrBlank(),
                        showUpdatePromptDialog = false
                    )
                }
            }
        }
    }

    // ── Update state ─────────────────────────────────────────────────────────

    fun downloadAndInstallUpdate(context: Context) {
        // Without a manifest from a successful check there is nothing to download, and the call
        // returns without changing state.
        val manifest = _uiState.value.apkUpdateState.manifest ?: return
        viewModelScope.launch {
            // The progress fields and pendingFile are reset before enqueueing, so a retry does not
            // start from the numbers of an earlier attempt.
            _uiState.update {
                it.copy(
                    statusMessage = "Baixando atualização ${manifest.versionName}...",
                    showStatusDialog = true,
                    apkUpdateState = it.apkUpdateState.copy(status = ApkUpdateStatusType.DOWNLOADING, error = null, pendingFile = null, downloadPercent = 0, downloadedBytes = 0L, totalBytes = null),
                    showUpdatePromptDialog = false
                )
            }
            try {
                val handle = apkUpdateRepository.enqueueDownload(manifest)
                _uiState.update {
                    // downloadId is recorded as soon as the download is enqueued, before the wait
                    // for completion begins.
                    it.copy(apkUpdateState = it.apkUpdateState.copy(downloadId = handle.id, pendingFile = null))
                }
                // awaitDownload calls this lambda for each progress report, and each call rewrites
                // statusMessage and the progress numbers in apkUpdateState.
                val file = apkUpdateRepository.awaitDownload(handle) { progress ->
                    val percent = progress.percent
                    val downloadedBytes = progress.bytesDownloaded
                    // A total of zero or less is treated as unknown, and the text then shows only
                    // the downloaded bytes. With percent 40 and both sizes known, the text is the
                    // base message, " 40%" and "(downloaded de total)". With a null percent and no
                    // total, only the byte count in parentheses follows the base message.
                    val totalBytes = progress.totalBytes.takeIf { it > 0L }

                    val progressMessage = buildString {
                        append("Baixando atualização ${manifest.versionName}...")
                        if (percent != null) {
                            append(" ${percent}%")
                        }
                        if (totalBytes != null) {
                            append(" (")
                            append(formatBytes(downloadedBytes))
                            append(" de ")
                            append(formatBytes(totalBytes))
                            append(')')
                        } else if (downloadedBytes > 0L) {
                            append(" (")
                            append(formatBytes(downloadedBytes))
                            append(')')
                        }
                    }

                    _uiState.update { state ->
                        state.copy(
                            statusMessage = progressMessage,
                            showStatusDialog = true,
                            apkUpdateState = state.apkUpdateState.copy(
                                downloadPercent = percent,
                                downloadedBytes = downloadedBytes,
                                totalBytes = totalBytes
                            )
                        )
                    }
                }
                // Once awaitDownload returns, the file's length is taken as both downloaded and
                // total bytes and percent is set to 100, whatever the last progress report said.
                _uiState.update {
                    it.copy(
                        statusMessage = "Atualização baixada. Iniciando instalação...",
                        showStatusDialog = true,
                        apkUpdateState = it.apkUpdateState.copy(
                            status = ApkUpdateStatusType.READY_TO_INSTALL,
                            pendingFile = file,
                            downloadPercent = 100,
                            downloadedBytes = file.length(),
                            totalBytes = file.length()
                        )
                    )
                }
                val installIntent = apkUpdateRepository.buildInstallIntent(file)
                // Open the "install unknown apps" settings first when the app is not yet allowed to install packages
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
                    val permissionIntent = Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${context.packageName}")
                    ).apply {
                        // NEW_TASK lets startActivity work when context is not an Activity, such
                        // as an application context.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(permissionIntent)
                }
                // The install intent starts right after the settings screen, in the same call,
                // without waiting for the user to grant the permission.
                context.startActivity(installIntent)
                // INSTALLING only records that the installer was launched. The result of the
                // installation is not observed here.
                _uiState.update {
                    it.copy(
                        statusMessage = "Instalação em andamento.",
                        showStatusDialog = true,
                        apkUpdateState = it.apkUpdateState.copy(status = ApkUpdateStatusType.INSTALLING)
                    )
                }
            } catch (exception: Exception) {
                // Any exception, including a failed startActivity, ends here. The pending file and
                // all progress numbers are cleared, and a new call enqueues a fresh download from
                // the start.
                _uiState.update {
                    it.copy(
                        errorMessage = "Falha ao atualizar aplicativo: ${exception.message}",
                        showStatusDialog = true,
                        apkUpdateState = it.apkUpdateState.copy(status = ApkUpdateStatusType.ERROR, error = exception.message, pendingFile = null, downloadPercent = null, downloadedBytes = null, totalBytes = null)
                    )
                }
            }
        }
    }

    fun dismissUpdatePrompt() = _uiState.update { it.copy(showUpdatePromptDialog = false) }

    // ── Recordings ────────────────────────────────────────────────────────────

    fun ensureRecordingsLoaded(force: Boolean = false) {
        // Reads the state once. Without a connection, a non-forced call does nothing and a forced
        // one writes an error listing at RECORDINGS_ROOT_PATH. The positional arguments must
        // follow the order of RecordingsBrowserState's constructor.
        val snapshot = _uiState.value
        if (!snapshot.isCameraConnected) {
            if (force) {
                _uiState.update {
                    it.copy(
                        recordingsState = RecordingsBrowserState(
                            RECORDINGS_ROOT_PATH,
                            emptyList(),
                            false,
                            "Conecte-se à câmera para listar as gravações."
                        )
                    )
                }
            }
            return
        }
        val recordingsState = snapshot.recordingsState
        // A non-forced call is skipped while a load runs or once a listing is present, so a screen
        // can call this each time it appears without listing the directory again.
        if (!force && (recordingsState.isLoading || recordingsState.entries.isNotEmpty())) return
        loadRecordings(recordingsState.currentPath, force)
    }

    /**
     * Always forced, so it lists the current directory again even when entries are present.
     */
    fun refreshRecordings() = loadRecordings(_uiState.value.recordingsState.currentPath, force = true)

    fun enterRecordingDirectory(entry: CameraRecordingEntry) {
        // Files are ignored; only directories change the listing.
        if (!entry.isDirectory) return
        loadRecordings(entry.path, force = true)
    }

    fun navigateUpRecordings() {
        // When recordingsParentPath returns null there is no parent to go to, and nothing happens.
        val parent = recordingsParentPath(_uiState.value.recordingsState.currentPath) ?: return
        loadRecordings(parent, force = true)
    }

    fun buildRecordingStreamUrl(entry: CameraRecordingEntry): String? {
        // Any exception thrown while building the URL becomes null, so the caller must handle a
        // missing URL.
        return runCatching {
            cameraRepository.buildRecordingStreamUrl(entry.path, true)
        }.getOrNull()
    }

    // ── Connection ────────────────────────────────────────────────────────────

    fun connectToCamera() {
        // Passes allowOverlayFallback as true, so a failed ping or a failed detection may offer
        // the alternate camera address instead of only an error.
        viewModelScope.launch { connectToCameraInternal(_uiState.value.ip, true) }
    }

    /**
     * Clears overlayFallbackIp, so a later confirm uses CAMERA_2_0_FALLBACK_IP instead of an
     * address left over from this offer.
     */
    fun dismissPotentialCameraDialog() =
        _uiState.update { it.copy(showPotentialCameraDialog = false, overlayFallbackIp = null) }

    fun confirmPotentialCameraConnection() {
        // Uses the address the dialog offered, or the camera 2.0 fallback when none is stored.
        // Both sides of the comparison go through normalizeEndpointForComparison, so a scheme,
        // port or path does not change the outcome.
        val ip = _uiState.value.overlayFallbackIp ?: CAMERA_2_0_FALLBACK_IP
        val isCamera2OverlayCandidate =
            normalizeEndpointForComparison(ip) == normalizeEndpointForComparison(
                CAMERA_2_0_FALLBACK_IP
            )

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    ip = ip,
                    isLoading = true,
                    statusMessage = "Verificando a câmera encontrada em $ip...",
                    errorMessage = null,
                    showStatusDialog = true,
                    operationSteps = emptyList(),
                    showPotentialCameraDialog = false,
                    showOverlayBootstrapDialog = false,
                    showOverlayRestartDialog = false
                )
            }

            // Any address other than the camera 2.0 fallback gets an ordinary connection attempt,
            // which still allows fallback.
            if (!isCamera2OverlayCandidate) {
                connectToCameraInternal(ip, allowOverlayFallback = true)
                return@launch
            }

            // For the camera 2.0 address, the Wi-Fi timeout file in the overlay decides the path.
            // If it exists, a normal connection follows. If it is absent, the bootstrap dialog is
            // offered first.
            val overlayCheck = cameraRepository.overlayFileExists(
                ip,
                CAMERA_2_0_OVERLAY_WIFI_TIMEOUT_FILE
            )
            // A failed check is reported and ends the flow; it is not treated as a missing file.
            if (overlayCheck.isFailure) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        statusMessage = null,
                        errorMessage = "Falha ao verificar o overlay da câmera em $ip: ${overlayCheck.exceptionOrNull()?.message}",
                        showStatusDialog = true,
                        showOverlayBootstrapDialog = false,
                        showOverlayRestartDialog = false
                    )
                }
                return@launch
            }

            // Without tempo_wifi.conf the overlay still needs the minimal bootstrap.
            val hasLegacyOverlay = overlayCheck.getOrThrow()
            if (hasLegacyOverlay) {
                connectToCameraInternal(ip, allowOverlayFallback = true)
            } else {
                // No connection is attempted here. The profile and wlandev are set ahead of any
                // detection, and the IP stays in overlayFallbackIp for confirmOverlayBootstrap.
                _uiState.update {
                    it.copy(
                        ip = ip,
                        cameraProfile = CameraHardwareProfile.CAMERA_2_0,
                        cameraWlandev = CAMERA_2_0_WLANDEV,
                        isLoading = false,
                        statusMessage = null,
                        errorMessage = null,
                        showStatusDialog = false,
                        showOverlayBootstrapDialog = true,
                        showOverlayRestartDialog = false,
                        overlayFallbackIp = ip
                    )
                }
            }
        }
    }

    /**
     * Clears overlayFallbackIp, so later confirms use the fixed camera 2.0 address.
     */
    fun dismissOverlayBootstrapDialog() {
        _uiState.update {
            it.copy(
                showOverlayBootstrapDialog = false,
                showOverlayRestartDialog = false,
                overlayFallbackIp = null
            )
        }
    }

    /**
     * Runs the one-step bootstrap against the stored fallback IP. The step list is replaced by a
     * single entry, so updateOperationStep index 0 refers to that entry.
     */
    fun confirmOverlayBootstrap() {
        val ip = _uiState.value.overlayFallbackIp ?: CAMERA_2_0_FALLBACK_IP
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    ip = ip,
                    cameraProfile = CameraHardwareProfile.CAMERA_2_0,
                    cameraWlandev = CAMERA_2_0_WLANDEV,
                    isLoading = true,
                    statusMessage = "Aplicando configurações mínimas da câmera 2.0 em $ip...",
                    errorMessage = null,
                    showStatusDialog = true,
                    operationSteps = listOf(
                        OperationStepStatus("Aplicando correção mínima do overlay via interface web")
                    ),
                    showOverlayBootstrapDialog = false,
                    showOverlayRestartDialog = false
                )
            }

            try {
                updateOperationStep(0, OperationStepResult.RUNNING)
                // getOrThrow turns a failed Result into an exception, and the catch below then
                // marks step 0 as failed and shows the error.
                cameraRepository.applyCamera2OverlayBootstrap(ip).getOrThrow()
                updateOperationStep(0, OperationStepResult.SUCCESS)

                // The listed actions are fixed text; they are not read from the result of the
                // repository call.
                val completionMessage = buildString {
                    appendLine("Configurações mínimas aplicadas com sucesso em $ip.")
                    appendLine()
                    appendLine("Ações executadas:")
                    appendLine("- criação de /overlay/root/etc/tempo_wifi.conf")
                    appendLine("- gravação do valor 1800 em /overlay/root/etc/tempo_wifi.conf")
                    appendLine("- remoção de /overlay/root/etc/dropbear")
                    appendLine("- criação do diretório /overlay/root/etc/dropbear")
                    appendLine()
                    append("Reinicie a câmera e depois toque em \"Reconectar\" para seguir com o fluxo normal.")
                }

                // On success, overlayFallbackIp is kept and the restart dialog is shown. The
                // camera must reboot before the new overlay applies, so isCameraConnected and the
                // recording fields are reset.
                _uiState.update {
                    it.copy(
                        isCameraConnected = false,
                        isLoading = false,
                        statusMessage = completionMessage,
                        errorMessage = null,
                        showStatusDialog = false,
                        showOverlayBootstrapDialog = false,
                        showOverlayRestartDialog = true,
                        overlayFallbackIp = ip,
                        recordingStatus = RecordingStatus.UNKNOWN,
                    )
                }
            } catch (error: Exception) {
                updateOperationStep(0, OperationStepResult.ERROR, error.message)
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        statusMessage = null,
                        errorMessage = "Falha ao aplicar as configurações mínimas da câmera 2.0: ${error.message}",
                        showStatusDialog = true,
                        showOverlayBootstrapDialog = false,
                        showOverlayRestartDialog = false
                    )
                }
            }
        }
    }

    /**
     * Declining the restart still reports the bootstrap as done, with text saying no automatic
     * restart ran. It also clears overlayFallbackIp, which ends the overlay flow.
     */
    fun dismissOverlayRestartDialog() {
        _uiState.update {
            it.copy(
                statusMessage = buildOverlayBootstrapCompletionMessage(restarted = false),
                errorMessage = null,
                showStatusDialog = true,
                showOverlayRestartDialog = false,
                overlayFallbackIp = null
            )
        }
    }

    /**
     * Uses the web-interface restart on the stored IP. On success the connection flag and
     * recording status reset, because the camera goes down, and overlayFallbackIp is cleared. On
     * failure the restart dialog closes and overlayFallbackIp keeps its value.
     */
    fun confirmOverlayRestart() {
        val ip = _uiState.value.overlayFallbackIp ?: CAMERA_2_0_FALLBACK_IP
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoading = true,
                    statusMessage = "Solicitando reinício da câmera em $ip...",
                    errorMessage = null,
                    showStatusDialog = true,
                    operationSteps = listOf(
                        OperationStepStatus("Solicitando reinício da câmera pela interface web")
                    ),
                    showOverlayRestartDialog = false
                )
            }

            try {
                updateOperationStep(0, OperationStepResult.RUNNING)
                cameraRepository.restartCameraViaMajesticWeb(ip).getOrThrow()
                updateOperationStep(0, OperationStepResult.SUCCESS)

                _uiState.update {
                    it.copy(
                        isCameraConnected = false,
                        isLoading = false,
                        statusMessage = buildOverlayBootstrapCompletionMessage(restarted = true),
                        errorMessage = null,
                        showStatusDialog = true,
                        showOverlayRestartDialog = false,
                        overlayFallbackIp = null,
                        recordingStatus = RecordingStatus.UNKNOWN,
                    )
                }
            } catch (error: Exception) {
                updateOperationStep(0, OperationStepResult.ERROR, error.message)
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        statusMessage = null,
                        errorMessage = "Falha ao solicitar o reinício da câmera 2.0: ${error.message}",
                        showStatusDialog = true,
                        showOverlayRestartDialog = false
                    )
                }
            }
        }
    }

    /**
     * Pings the camera, detects its hardware, applies settings, checks firmware and recordings,
     * and reports failures into the UI state.
     */
    private suspend fun connectToCameraInternal(ip: String, allowOverlayFallback: Boolean) {
        // A blank address stops before any network call and shows an error, with the step list
        // emptied.
        val normalized = ip.trim()
        if (normalized.isBlank()) {
            _uiState.update {
                it.copy(
                    statusMessage = null,
                    errorMessage = "Informe o IP da câmera.",
                    showStatusDialog = true,
                    operationSteps = emptyList(),
                    showOpenWifiSettingsButton = false,
                    recordingStatus = RecordingStatus.UNKNOWN,
                    recordingStatusMessage = null
                )
            }
            return
        }

        // Everything learned from a previous camera is cleared before the first network call, so a
        // failure partway leaves no old profile, firmware data or recording status in state.
        _uiState.update {
            it.copy(
                ip = normalized,
                cameraProfile = CameraHardwareProfile.UNKNOWN,
                cameraWlandev = null,
                isLoading = true,
                isCameraConnected = false,
                statusMessage = "Verificando conexão com a câmera...",
                errorMessage = null,
                showStatusDialog = true,
                operationSteps = emptyList(),
                showOpenWifiSettingsButton = false,
                firmwareVersionCurrent = null,
                firmwareVersionTarget = null,
                isFirmwareUpdateRecommended = false,
                firmwareUpdatePromptMessage = null,
                showUrgentFirmwareUpdateDialog = false,
                firmwareUpdateMonitor = FirmwareUpdateMonitorState(),
                recordingStatus = RecordingStatus.UNKNOWN,
                recordingStatusMessage = null
            )
        }

        // The repository's base address must be set before the ping, because pingCamera and the
        // later calls on this path take no IP argument.
        cameraRepository.updateBaseUrlFromIp(normalized)

        val pingResult = cameraRepository.pingCamera()
        if (pingResult.isFailure) {
            // A failed ping turns into the potential-camera dialog only when fallback is allowed
            // and the alternate known address answers. In that case this method returns without an
            // error message.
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
                    isLoading = false,
                    isCameraConnected = false,
                    showStatusDialog = true,
                    showOpenWifiSettingsButton = true,
                    errorMessage = fullMessage,
                    statusMessage = null,
                    operationSteps = emptyList(),
                    recordingStatus = RecordingStatus.UNKNOWN,
                    recordingStatusMessage = null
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
            // Hardware detection decides the rest: the profile picks the first step's command, the
            // firmware target and whether the marker file is checked. If detection fails,
            // cameraProfile is still UNKNOWN, and the catch block uses that to decide on overlay
            // recovery.
            val detection = cameraRepository.detectCameraHardware().getOrThrow()
            val profile = detection.profile
            val targetFirmwareVersion = resolveFirmwareVersionTarget(profile)
            // The order of the step list must match the indices 0 to 6 used below;
            // buildConnectionSteps holds the other side of that contract.
            val initialSteps = buildConnectionSteps(profile)
            _uiState.update {
                it.copy(
                    cameraProfile = profile,
                    cameraWlandev = detection.wlandev,
                    statusMessage = "Conectando à ${profile.displayName.lowercase()}...",
                    showStatusDialog = true,
                    operationSteps = initialSteps,
                    firmwareVersionTarget = targetFirmwareVersion
                )
            }

            updateOperationStep(0, OperationStepResult.RUNNING)
            // Profiles with configuresAlwaysOn get the keep-power-on setting. The others get the
            // Wi-Fi timeout file ensured with the camera 2.0 default seconds.
            if (profile.configuresAlwaysOn) {
                cameraRepository.ensureKeepPowerOnConfigured().getOrThrow()
            } else {
                cameraRepository.ensureWifiTimeoutFileExists(CAMERA_2_0_DEFAULT_WIFI_TIMEOUT_SECONDS).getOrThrow()
            }
            updateOperationStep(0, OperationStepResult.SUCCESS)

            updateOperationStep(1, OperationStepResult.RUNNING)
            cameraRepository.syncCameraTime().getOrThrow()
            updateOperationStep(1, OperationStepResult.SUCCESS)

            updateOperationStep(2, OperationStepResult.RUNNING)
            // The repository Result can succeed while the remote command failed, so two layers are
            // checked: getOrThrow for transport errors and isSuccess for the command's own
            // outcome, with its stderr in the message.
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
        // Waits a fixed time after the majestic restart before the next reads, and isLoading stays
        // true meanwhile. The status text tells the user what is being waited for.
        delay(MAJESTIC_RESTART_DELAY_MS)

            updateOperationStep(4, OperationStepResult.RUNNING)
            // A missing or unreadable version marker is not an error here, because getOrNull is
            // used. Only the marker file check below can fail the connection.
            val firmwareMarker = cameraRepository.readFirmwareVersionMarker().getOrNull()
            // The /etc/firmware2.0 check runs only for profiles that require it; for every other
            // profile the marker counts as present.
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
            // collectSnapshot reads the camera's current settings. applySnapshot then fills the
            // form fields and sets isCameraConnected to true, which is where the connection counts
            // as made.
            val snapshot = cameraRepository.collectSnapshot().getOrThrow()
            updateOperationStep(5, OperationStepResult.SUCCESS)

            updateOperationStep(6, OperationStepResult.RUNNING)
            applySnapshot(snapshot, false)
            updateOperationStep(6, OperationStepResult.SUCCESS)

            // A failed watchdog read stores null instead of failing the connection.
            val watchdogEnabled = cameraRepository.isWatchdogSpecialEnabled().getOrNull()
            _uiState.update { it.copy(watchdogSpecialEnabled = watchdogEnabled) }

            // The recording check gets today's local date. Its three outcomes map to ERROR with
            // the exception text, to RECORDING, or to NOT_RECORDING with a message naming that
            // date's folder.
            val today = LocalDate.now()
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
                recordingMessage = "Sem gravação detectada (pasta $today)."
            }

            // Only a recommended update is reported to the user.
            val recommendedFirmwareCheck = firmwareCheck?.takeIf { it.isOutdated }
            // A camera 2.0 without the firmware marker gets no success message.
            val camera2MarkerMissing = profile == CameraHardwareProfile.CAMERA_2_0 && isFirmwareMarkerMissing
            // With the marker missing, the dialog is closed and no status text is set, leaving
            // the urgent firmware dialog as the only signal.
            val shouldShowSuccess = !camera2MarkerMissing
            // Example: when the installed firmware is older than the target, the success text gets
            // a blank line and the firmware warning appended. For a camera 2.0 without the marker,
            // successMessage is null and the status dialog stays closed.
            val successMessage = if (shouldShowSuccess) {
                buildString {
                    append("Conexão concluída com sucesso.")
                    recommendedFirmwareCheck?.warningMessage?.takeIf { it.isNotBlank() }?.let {
                        append('\n')
                        append('\n')
                        append(it)
                    }
                }
            } else {
                null
            }

            // Firmware values fall back to what state already held when there is no check result.
            // evaluateFirmwareVersion returns none only when neither version nor a warning is
            // known.
            _uiState.update {
                it.copy(
                    isLoading = false,
                    showStatusDialog = shouldShowSuccess,
                    statusMessage = successMessage,
                    errorMessage = null,
                    showOpenWifiSettingsButton = false,
                    firmwareVersionCurrent = firmwareCheck?.currentVersion ?: it.firmwareVersionCurrent,
                    firmwareVersionTarget = firmwareCheck?.targetVersion ?: it.firmwareVersionTarget,
                    isFirmwareUpdateRecommended = firmwareCheck?.isOutdated == true,
                    firmwareUpdatePromptMessage = recommendedFirmwareCheck?.warningMessage,
                    showUrgentFirmwareUpdateDialog = camera2MarkerMissing,
                    recordingStatus = recordingState,
                    recordingStatusMessage = recordingMessage
                )
            }
            // The root recordings listing and a preview image start only after a full success.
            // Both launch their own coroutines, so neither delays the return.
            loadRecordings(RECORDINGS_ROOT_PATH, true)
            fetchCameraImage()
        } catch (error: Exception) {
            // Overlay recovery is considered only when the failure came before the hardware
            // profile was known, that is during detection. Later failures always show the error.
            if (_uiState.value.cameraProfile == CameraHardwareProfile.UNKNOWN &&
                maybeOfferCamera2OverlayRecovery(normalized, allowOverlayFallback)) {
                return
            }
            // The step still marked RUNNING is the one that threw, and it is marked ERROR with the
            // message. If no step is running, as when detection failed before the steps were set,
            // no step changes.
            _uiState.value.operationSteps
                .indexOfFirst { it.result == OperationStepResult.RUNNING }
                .takeIf { it >= 0 }
                ?.let { updateOperationStep(it, OperationStepResult.ERROR, error.message) }
            // showUrgentFirmwareUpdateDialog is turned off on failure, so a connection that did
            // not finish does not ask for a firmware update.
            _uiState.update {
                it.copy(
                    isLoading = false,
                    showStatusDialog = true,
                    isCameraConnected = false,
                    statusMessage = null,
                    errorMessage = buildConnectionErrorMessage(normalized, error),
                    showOpenWifiSettingsButton = false,
                    showUrgentFirmwareUpdateDialog = false,
                    recordingStatus = RecordingStatus.UNKNOWN,
                    recordingStatusMessage = null
                )
            }
        }
    }

    /**
     * Builds the OSD template from the trimmed labels and the template last read from the camera.
     * resolveOsdTemplate returns null when the labels give no suffix, and that case is reported
     * before any coroutine starts.
     */
    fun applyAppDefaults() {
        val currentState = _uiState.value
        val osd1 = currentState.osd1.trim()
        val osd2 = currentState.osd2.trim()
        val snapshot = currentState.snapshot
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
                    isLoading = true,
                    statusMessage = "Aplicando configurações de OSD...",
                    errorMessage = null,
                    showStatusDialog = true
                )
            }
            try {
                // The template goes out as one cli call, wrapped by singleQuoted for the remote
                // shell.
                val commands = listOf("cli -s .osd.template " + template.singleQuoted())

                val applyResult = cameraRepository.applyCommands(commands).getOrThrow()
                if (!applyResult.isSuccess) {
                    throw IllegalStateException("Comandos SSH falharam: ${applyResult.stderr}")
                }

                // Order: set the template, reload majestic, persist the labels, then read the
                // snapshot again. Labels are persisted only after the camera took the change. A
                // persist failure still reaches the catch and shows as an OSD failure.
                val reloadResult = cameraRepository.reloadMajestic().getOrThrow()
                if (!reloadResult.isSuccess) {
                    throw IllegalStateException("Falha ao reiniciar o serviço majestic: ${reloadResult.stderr}")
                }

                persistConfig {
                    it.copy(
                        osd1 = osd1,
                        osd2 = osd2
                    )
                }

                // The fresh snapshot lets applySnapshot fill the fields from what the camera
                // actually holds and clear isLoading.
                val newSnapshot = cameraRepository.collectSnapshot().getOrThrow()
                applySnapshot(
                    snapshot = newSnapshot,
                    showStatusDialog = true,
                    overrideStatus = "OSD atualizado com sucesso."
                )
            } catch (exception: Exception) {
                // Every failure path clears isLoading here; without it the UI would stay locked after
                // an error.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = "Falha ao aplicar OSD: ${exception.message}",
                        showStatusDialog = true
                    )
                }
            }
        }
    }

    /**
     * toIntOrNull reads the digit-only field. Empty text, or a number too large for Int, gives
     * null. Values under 60 get their own message, so "45" fails and "1800" passes.
     */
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
                    isLoading = true,
                    statusMessage = "Aplicando tempo de desconexão Wi-Fi...",
                    showStatusDialog = true
                )
            }
            try {
                // The camera is written first and the app config second. If persisting fails after
                // a successful write, the camera has the new value while the error dialog is
                // shown.
                cameraRepository.writeWifiTimeout(value).getOrThrow()

                persistConfig {
                    it.copy(wifiTimeoutSeconds = value)
                }

                // No snapshot is read after this write, so the other fields stay as they were.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        statusMessage = "Tempo de desconexão atualizado para $value segundos.",
                        showStatusDialog = true
                    )
                }
            } catch (exception: Exception) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = "Falha ao aplicar tempo de desconexão: ${exception.message}",
                        showStatusDialog = true
                    )
                }
            }
        }
    }

    /**
     * The SSID is normalized to its display form, checked for blank, then given the camera prefix.
     * The camera and the persisted config receive the prefixed form, while the state keeps the
     * display form.
     */
    fun applySsid() {
        val normalized = normalizeSsidForDisplay(_uiState.value.ssid)
        if (normalized.isBlank()) {
            _uiState.update {
                it.copy(
                    errorMessage = "Informe um SSID válido.",
                    showStatusDialog = true
                )
            }
            return
        }
        val formatted = ensureCameraSsidPrefix(normalized)
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoading = true,
                    statusMessage = "Atualizando SSID...",
                    showStatusDialog = true
                )
            }
            try {
                cameraRepository.writeSsid(formatted).getOrThrow()
                persistConfig { config -> config.copy(ssid = formatted) }
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        ssid = normalizeSsidForDisplay(formatted),
                        statusMessage = "SSID atualizado com sucesso.",
                        showStatusDialog = true
                    )
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        statusMessage = null,
                        errorMessage = "Falha ao atualizar SSID: ${e.message}",
                        showStatusDialog = true
                    )
                }
            }
        }
    }

    /**
     * Needs a connection. The cli value comes from toShellValue; majestic is then reloaded, the
     * choice persisted, and the snapshot read sets the switch from the camera's own value.
     */
    fun applyMirror(enabled: Boolean) {
        if (!_uiState.value.isCameraConnected) {
            _uiState.update {
                it.copy(
                    errorMessage = "Conecte-se à câmera antes de ajustar o espelhamento.",
                    showStatusDialog = true
                )
            }
            return
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoading = true,
                    statusMessage = "Atualizando espelhamento...",
                    errorMessage = null,
                    showStatusDialog = true
                )
            }
            try {
                val commandResult = cameraRepository.applyCommands(
                    listOf("cli -s .image.mirror ${enabled.toShellValue()}")
                ).getOrThrow()
                if (!commandResult.isSuccess) {
                    throw IllegalStateException("Comando SSH falhou: ${commandResult.stderr}")
                }
                // The camera only picks up the new mirror setting after majestic restarts.
                val reloadResult = cameraRepository.reloadMajestic().getOrThrow()
                if (!reloadResult.isSuccess) {
                    throw IllegalStateException("Falha ao reiniciar o majestic: ${reloadResult.stderr}")
                }
                persistConfig { config -> config.copy(mirrorEnabled = enabled) }
                val refreshed = cameraRepository.collectSnapshot().getOrThrow()
                applySnapshot(
                    snapshot = refreshed,
                    showStatusDialog = true,
                    overrideStatus = "Espelhamento atualizado com sucesso."
                )
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        statusMessage = null,
                        errorMessage = "Falha ao atualizar espelhamento: ${e.message}",
                        showStatusDialog = true
                    )
                }
            }
        }
    }

    /**
     * Same steps as applyMirror, using the flip key and flipVideo in the persisted config.
     */
    fun applyFlip(enabled: Boolean) {
        val currentState = _uiState.value
        if (!currentState.isCameraConnected) {
            _uiState.update { state ->
                state.copy(
                    errorMessage = "Conecte-se à câmera antes de ajustar o flip.",
                    showStatusDialog = true
                )
            }
            return
        }

        viewModelScope.launch {
            _uiState.update { state ->
                state.copy(
                    isLoading = true,
                    statusMessage = "Atualizando flip...",
                    errorMessage = null,
                    showStatusDialog = true
                )
            }
            try {
                val commands = listOf("cli -s .image.flip ${enabled.toShellValue()}")
                val result = cameraRepository.applyCommands(commands).getOrThrow()
                if (!result.isSuccess) {
                    throw IllegalStateException("Comando SSH falhou: ${result.stderr}")
                }
                val reloadResult = cameraRepository.reloadMajestic().getOrThrow()
                if (!reloadResult.isSuccess) {
                    throw IllegalStateException("Falha ao reiniciar o majestic: ${reloadResult.stderr}")
                }
                persistConfig { it.copy(flipVideo = enabled) }
                val snapshot = cameraRepository.collectSnapshot().getOrThrow()
                applySnapshot(snapshot, showStatusDialog = true, overrideStatus = "Flip atualizado com sucesso.")
            } catch (error: Exception) {
                // Clears isLoading but leaves the in-progress status text in place.
                _uiState.update { state ->
                    state.copy(
                        isLoading = false,
                        errorMessage = "Falha ao atualizar flip: ${error.message}",
                        showStatusDialog = true
                    )
                }
            }
        }
    }
    /**
     * Two checks, in order: the unlock flag, then the connection. A failed command throws. On
     * success the state shows the value read back from the camera.
     */
    fun applyWatchdogSpecialMode(enabled: Boolean) {
        val currentState = _uiState.value
        if (!currentState.isOpenIpcUnlocked) {
            _uiState.update { state ->
                state.copy(
                    errorMessage = "Desbloqueie os Ajustes ExemploIPC antes de alterar o watchdog especial.",
                    showStatusDialog = true
                )
            }
            return
        }
        if (!currentState.isCameraConnected) {
            _uiState.update { state ->
                state.copy(
                    errorMessage = "Conecte-se à câmera antes de alterar o watchdog especial.",
                    showStatusDialog = true
                )
            }
            return
        }

        viewModelScope.launch {
            _uiState.update { state ->
                state.copy(
                    isLoading = true,
                    statusMessage = "Atualizando modo de watchdog especial...",
                    errorMessage = null,
                    showStatusDialog = true
                )
            }
            try {
                val setResult = cameraRepository.setWatchdogSpecialEnabled(enabled).getOrThrow()
                if (!setResult.isSuccess) {
                    throw IllegalStateException("Comando SSH falhou: ${setResult.stderr}")
                }

                // If the mode can't be read back, assume the requested value was applied
                val actualEnabled = cameraRepository.isWatchdogSpecialEnabled().getOrDefault(enabled)
                _uiState.update { state ->
                    state.copy(
                        isLoading = false,
                        statusMessage = if (actualEnabled) {
                            "Modo de watchdog especial ativado."
                        } else {
                            "Modo de watchdog especial desativado."
                        },
                        errorMessage = null,
                        showStatusDialog = true,
                        watchdogSpecialEnabled = actualEnabled
                    )
                }
            } catch (error: Exception) {
                _uiState.update { state ->
                    state.copy(
                        isLoading = false,
                        errorMessage = "Falha ao atualizar watchdog especial: ${error.message}",
                        showStatusDialog = true
                    )
                }
            }
        }
    }

        /**
         * The target comes from the preset's fixed value or, for CUSTOM, from the digits in the
         * custom field. This method and applyFps report problems through statusMessage rather than
         * errorMessage, and the value is not written to the persisted config.
         */
        fun applyBitrate() {
        val state = _uiState.value
        if (!state.isCameraConnected) {
            _uiState.update { it.copy(statusMessage = "Conecte-se à câmera antes de ajustar o bitrate.", showStatusDialog = true) }
            return
        }
        val targetKbps = when (state.bitratePreset) {
            BitratePreset.MINIMUM -> BitratePreset.MINIMUM.valueKbps
            BitratePreset.MEDIUM -> BitratePreset.MEDIUM.valueKbps
            BitratePreset.MAXIMUM -> BitratePreset.MAXIMUM.valueKbps
            BitratePreset.CUSTOM -> state.bitrateCustomValue.toIntOrNull()
        }
        // Example: CUSTOM with "" gives null and CUSTOM with "0" gives 0; both are rejected before
        // any coroutine starts. An overflowing number also gives null.
        if (targetKbps == null || targetKbps <= 0) {
            _uiState.update { it.copy(statusMessage = "Informe um bitrate válido em kbps.", showStatusDialog = true) }
            return
        }
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoading = true,
                    statusMessage = "Atualizando bitrate...",
                    showStatusDialog = true
                )
            }
            try {
                // Send the setting over SSH, restart majestic, then reload the camera state.
                val commands = listOf("cli -s .video0.bitrate $targetKbps")
                val result = cameraRepository.applyCommands(commands).getOrThrow()
                if (!result.isSuccess) {
                    throw IllegalStateException("Comando SSH falhou: ${result.stderr}")
                }
                val reload = cameraRepository.reloadMajestic().getOrThrow()
                if (!reload.isSuccess) {
                    throw IllegalStateException("Falha ao reiniciar o majestic: ${reload.stderr}")
                }
                // The snapshot read after the reload sets bitratePreset. A value equal to a
                // preset's kbps selects that preset, and any other value shows as CUSTOM.
                val snapshot = cameraRepository.collectSnapshot().getOrThrow()
                applySnapshot(snapshot, showStatusDialog = true, overrideStatus = "Bitrate atualizado para $targetKbps kbps.")
            } catch (ex: Exception) {
                // Any step failing lands here and clears the loading flag.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        statusMessage = "Falha ao atualizar bitrate: ${ex.message}",
                        showStatusDialog = true
                    )
                }
            }
        }
    }

        /**
         * Works like applyBitrate for frame rate, using the FpsPreset values and the video0 fps
         * key.
         */
        fun applyFps() {
        val state = _uiState.value
        if (!state.isCameraConnected) {
            _uiState.update { it.copy(statusMessage = "Conecte-se à câmera antes de ajustar o FPS.", showStatusDialog = true) }
            return
        }
        val targetFps = when (state.fpsPreset) {
            FpsPreset.MINIMUM -> FpsPreset.MINIMUM.value
            FpsPreset.MEDIUM -> FpsPreset.MEDIUM.value
            FpsPreset.MAXIMUM -> FpsPreset.MAXIMUM.value
            FpsPreset.CUSTOM -> state.fpsCustomValue.toIntOrNull()
        }
        if (targetFps == null || targetFps <= 0) {
            _uiState.update { it.copy(statusMessage = "Informe um FPS válido.", showStatusDialog = true) }
            return
        }
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoading = true,
                    statusMessage = "Atualizando FPS...",
                    showStatusDialog = true
                )
            }
            try {
                // Send the setting over SSH, restart majestic, then reload the camera state.
                val commands = listOf("cli -s .video0.fps $targetFps")
                val result = cameraRepository.applyCommands(commands).getOrThrow()
                if (!result.isSuccess) {
                    throw IllegalStateException("Comando SSH falhou: ${result.stderr}")
                }
                val reload = cameraRepository.reloadMajestic().getOrThrow()
                if (!reload.isSuccess) {
                    throw IllegalStateException("Falha ao reiniciar o majestic: ${reload.stderr}")
                }
                val snapshot = cameraRepository.collectSnapshot().getOrThrow()
                applySnapshot(snapshot, showStatusDialog = true, overrideStatus = "FPS atualizado para $targetFps.")
            } catch (ex: Exception) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        statusMessage = "Falha ao atualizar FPS: ${ex.message}",
                        showStatusDialog = true
                    )
                }
            }
        }
    }

    /**
     * Checks the unlock flag, then the connection, then compares the camera's codec, trimmed and
     * lowercased, with the target. A camera reporting " H265" already counts as h265, and then
     * nothing is sent.
     */
    fun toggleVideoCodec(useH265: Boolean) {
        val current = _uiState.value
        if (!current.isOpenIpcUnlocked) {
            _uiState.update {
                it.copy(
                    errorMessage = "Desbloqueie os Ajustes LumenCam antes de alterar o codec.",
                    showStatusDialog = true,
                )
            }
        } else if (!current.isCameraConnected) {
            _uiState.update {
                it.copy(
                    errorMessage = "Conecte-se à câmera antes de alterar o codec.",
                    showStatusDialog = true,
                )
            }
        } else {
            val targetCodec = if (useH265) "h265" else "h264"
            val currentCodec = current.videoCodec?.trim()?.lowercase(Locale.ROOT)
            if (currentCodec != targetCodec) {
                viewModelScope.launch {
                    _uiState.update {
                        it.copy(
                            isLoading = true,
                            statusMessage = "Atualizando codec de vídeo...",
                            errorMessage = null,
                            showStatusDialog = true,
                        )
                    }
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
                                showStatusDialog = true,
                            )
                        }
                    }
                }
                // Returning here keeps the "already set" message from also being written after the
                // launch.
                return
            }
            _uiState.update {
                it.copy(
                    statusMessage = "Codec já está em ${if (useH265) "H.265" else "H.264"}.",
                    errorMessage = null,
                    showStatusDialog = true,
                )
            }
        }
    }

    /**
     * Sends a fixed set of nine cli values in one batch, including frame rate 15 and bitrate 512.
     * After the snapshot is read again, the FPS and bitrate presets reflect those values.
     */
    fun applyAdvancedVideoProfile() {
        val current = _uiState.value
        if (!current.isOpenIpcUnlocked) {
            _uiState.update {
                it.copy(
                    errorMessage = "Desbloqueie os Ajustes LumenCam antes de aplicar os ajustes avançados.",
                    showStatusDialog = true,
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
                            showStatusDialog = true,
                        )
                    }
                    try {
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
                        val reloadResult = cameraRepository.reloadMajestic().getOrThrow()
                        if (!reloadResult.isSuccess) {
                            throw IllegalStateException("Falha ao reiniciar o majestic: ${reloadResult.stderr}")
                        }
                        val snapshot = cameraRepository.collectSnapshot().getOrThrow()
                        applySnapshot(snapshot, true, "Ajustes avançados aplicados com sucesso.")
                    } catch (e: Exception) {
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                errorMessage = "Falha ao aplicar ajustes avançados: ${e.message}",
                                showStatusDialog = true,
                            )
                        }
                    }
                }
                return
            }
            _uiState.update {
                it.copy(
                    errorMessage = "Conecte-se à câmera antes de aplicar os ajustes avançados.",
                    showStatusDialog = true,
                )
            }
        }
    }

    /**
     * Checks in order: an IP is set, the camera is connected, and no other operation is loading.
     * The IP and the summary come from the state read at call time, not after the launch.
     */
    fun requestFirmwareUpdateInfo() {
        val current = _uiState.value
        if (current.ip.isBlank()) {
            _uiState.update { currentState ->
                currentState.copy(
                    errorMessage = "Informe o IP da câmera antes de prosseguir.",
                    showStatusDialog = true
                )
            }
            return
        }

        if (!current.isCameraConnected) {
            _uiState.update { currentState ->
                currentState.copy(
                    errorMessage = "Conecte-se à câmera antes de verificar a atualização de firmware.",
                    showStatusDialog = true
                )
            }
            return
        }

        if (_uiState.value.isLoading) return

        viewModelScope.launch {
            try {
                _uiState.update { currentState ->
                    currentState.copy(
                        isLoading = true,
                        statusMessage = "Obtendo informações atuais do firmware...",
                        errorMessage = null,
                        showStatusDialog = true,
                        firmwareInfoText = null,
                        showFirmwareInfoDialog = false,
                        showUrgentFirmwareUpdateDialog = false
                    )
                }

                cameraRepository.updateBaseUrlFromIp(current.ip)
                // runSysupgrade without arguments is used here only to read information. A
                // non-zero exit is appended to the text instead of failing the call.
                val result = cameraRepository.runSysupgrade().getOrThrow()
                val formatted = formatCommandOutput(result)
                val hasNonZeroExit = result.exitStatus != 0
                // The summary lists the detected model and known firmware data above the command
                // output, separated by a blank line.
                val summary = buildFirmwareInfoSummary(current)
                val message = buildString {
                    if (summary.isNotBlank()) {
                        append(summary)
                        append("\n\n")
                    }
                    append(formatted)
                    if (hasNonZeroExit) {
                        append("\n\n")
                        append("Código de saída: ${result.exitStatus}")
                    }
                }
                // showStatusDialog is false only on success; every error path sets it true.
                _uiState.update { currentState ->
                    currentState.copy(
                        isLoading = false,
                        statusMessage = null,
                        errorMessage = null,
                        showStatusDialog = false,
                        firmwareInfoText = message,
                        showFirmwareInfoDialog = true
                    )
                }
            } catch (e: Exception) {
                _uiState.update { currentState ->
                    currentState.copy(
                        isLoading = false,
                        statusMessage = null,
                        errorMessage = "Falha ao ler informações de firmware: ${e.message}",
                        showStatusDialog = true
                    )
                }
            }
        }
    }
    fun dismissFirmwareInfoDialog() {
        _uiState.update { currentState ->
            currentState.copy(
                firmwareInfoText = null,
                showFirmwareInfoDialog = false
            )
        }
    }
    fun dismissUrgentFirmwareUpdateDialog() {
        _uiState.update { currentState ->
            currentState.copy(
                showUrgentFirmwareUpdateDialog = false
            )
        }
    }
    /**
     * Closes the urgent dialog first, then runs the same checks as a direct call, so a failed
     * check replaces the dialog with an error.
     */
    fun confirmUrgentFirmwareUpdate(context: Context) {
        _uiState.update { currentState ->
            currentState.copy(
                showUrgentFirmwareUpdateDialog = false
            )
        }
        executeFirmwareUpdate(context)
    }

    /**
     * Checks the IP, the connection, that nothing is loading, and that the detected profile has a
     * firmware asset name. An UNKNOWN or unmapped profile is told to reconnect.
     */
    fun executeFirmwareUpdate(context: Context) {
        val current = _uiState.value
        if (current.ip.isBlank()) {
            _uiState.update {
                it.copy(
                    errorMessage = "Informe o IP da câmera antes de prosseguir.",
                    showStatusDialog = true
                )
            }
            return
        }
        if (!current.isCameraConnected) {
            _uiState.update {
                it.copy(
                    errorMessage = "Conecte-se à câmera antes de iniciar a atualização de firmware.",
                    showStatusDialog = true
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
                    showStatusDialog = true
                )
            }
            return
        }

        // Preconditions are checked on the caller's thread before launching; each failed check
        // shows an error dialog and starts no coroutine. The isLoading check above is a plain
        // read, not an atomic claim, so two calls made before the state update inside the launch
        // could both pass it.
        viewModelScope.launch {
            // The package is uploaded to /tmp under its asset name. The step list is built from
            // the same profile, so the stepIndex increments below line up with it.
            val remotePath = buildRemoteFirmwarePath(firmwareAssetName)
            val steps = buildFirmwareUpdateSteps(profile, firmwareAssetName)
            // The monitor is recreated with the initial log text, which discards any log from an
            // earlier run.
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
                    statusMessage = operationMessage,
                    errorMessage = null,
                    showStatusDialog = true,
                    operationSteps = steps,
                    firmwareUpdateMonitor = FirmwareUpdateMonitorState(
                        isActive = true,
                        stageLabel = "Preparando atualização...",
                        consoleText = initialLog,
                        isIndeterminate = true
                    ),
                    showUrgentFirmwareUpdateDialog = false
                )
            }

            // Index of the operation step currently running; reported as failed on error.
            var stepIndex = 0
            try {
                cameraRepository.updateBaseUrlFromIp(current.ip)

                // Only camera 2.0 runs the GPIO delay script first, which gives it five steps
                // instead of four. stepIndex moves past this step so the later steps keep their
                // place.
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

                // The asset bytes are loaded into memory before majestic is stopped, so a missing
                // asset fails while the camera service is still running.
                val firmwareBytes = loadFirmwareAssetBytes(context, firmwareAssetName)

                updateFirmwareUpdateMonitor("Encerrando processo majestic", null, null, null, true, true)
                updateOperationStep(stepIndex, OperationStepResult.RUNNING)
                appendFirmwareUpdateLog("$ killall majestic\n")
                val killResult = cameraRepository.killMajesticProcess().getOrThrow()
                appendFirmwareUpdateLog(formatCommandOutput(killResult) + "\n")
                // killall reporting no such process is accepted: the step succeeds and the log
                // gets a warning. Any other failure stops the update.
                val majesticAlreadyStopped = isMajesticAlreadyStoppedResult(killResult)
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
                // Upload percent is 100 × sent / total in Long arithmetic; 512,000 of 2,048,000
                // bytes gives 25. A total of 0 gives 0 instead of dividing by zero.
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
                updateOperationStep(stepIndex, OperationStepResult.RUNNING)
                // This step never stops the update. With no target the step just succeeds. A
                // failed write marks the step ERROR, keeps the message for the final warning, and
                // the code goes on to sysupgrade.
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
                // sysupgrade output is streamed. stdout chunks go to the log as they are and
                // stderr chunks with a prefix. Any percentage found in either moves the progress
                // bar out of indeterminate mode.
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
                // Example: exit 1 with S49ntpd in the output passes and adds a notice to the
                // summary. Exit 1 without it throws, and the log keeps the output up to that
                // point.
                if (exitStatus != 0 && !hasExpectedMissingCalls) {
                    throw IllegalStateException("sysupgrade retornou código $exitStatus. Consulte o log exibido acima.")
                }
                updateOperationStep(stepIndex, OperationStepResult.SUCCESS)
                // isActive false marks the monitor finished while the camera reboots. No
                // reconnection is attempted here.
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
                // clearing it. A failed marker write is reported as a warning in finalMessage.
                _uiState.update { state ->
                    state.copy(
                        isLoading = false,
                        statusMessage = finalMessage,
                        errorMessage = null,
                        showStatusDialog = true,
                        firmwareVersionTarget = versionTarget ?: state.firmwareVersionTarget,
                        showUrgentFirmwareUpdateDialog = false
                    )
                }
            } catch (e: Exception) {
                // The failure text goes to the log tagged as stderr, the monitor leaves active
                // mode, and the step at stepIndex is marked ERROR with the message.
                appendFirmwareUpdateLog("\nFalha durante a atualização: ${e.message}\n", true)
                updateFirmwareUpdateMonitor("Falha na atualização", null, null, null, true, false)
                updateOperationStep(stepIndex, OperationStepResult.ERROR, e.message)
                // On failure, statusMessage is cleared and only errorMessage is shown. The log
                // and monitor keep their contents so the output up to the failure stays visible.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        statusMessage = null,
                        errorMessage = "Falha ao atualizar firmware: ${e.message}",
                        showStatusDialog = true,
                        showUrgentFirmwareUpdateDialog = false
                    )
                }
            }
        }
    }

    /**
     * Only opens the confirmation dialog, after checks that clearCameraConfiguration runs again
     * itself. Nothing is sent to the camera here.
     */
    fun requestClearCameraConfiguration() {
        val current = _uiState.value

        if (current.ip.isBlank()) {
            _uiState.update {
                it.copy(
                    errorMessage = "Informe o IP da câmera antes de prosseguir.",
                    showStatusDialog = true
                )
            }
            return
        }

        if (!current.isCameraConnected) {
            _uiState.update {
                it.copy(
                    errorMessage = "Conecte-se à câmera antes de limpar as configurações.",
                    showStatusDialog = true
                )
            }
            return
        }

        if (_uiState.value.isLoading) return

        _uiState.update {
            it.copy(
                statusMessage = null,
                errorMessage = null,
                showStatusDialog = false,
                showClearConfigDialog = true
            )
        }
    }

    /**
     * Only opens the confirmation dialog. formatSdCard repeats the same checks before it acts,
     * because the state can change while the dialog is open.
     */
    fun requestFormatSdCard() {
        val current = _uiState.value

        if (current.ip.isBlank()) {
            _uiState.update {
                it.copy(
                    errorMessage = "Informe o IP da câmera antes de prosseguir.",
                    showStatusDialog = true
                )
            }
            return
        }

        if (!current.isCameraConnected) {
            _uiState.update {
                it.copy(
                    errorMessage = "Conecte-se à câmera antes de formatar o cartão.",
                    showStatusDialog = true
                )
            }
            return
        }

        if (current.isLoading) return

        _uiState.update {
            it.copy(
                statusMessage = null,
                errorMessage = null,
                showStatusDialog = false,
                showFormatSdDialog = true
            )
        }
    }

    /**
     * Only opens the reboot confirmation; rebootCamera checks again before sending anything.
     */
    fun requestCameraReboot() {
        val current = _uiState.value

        if (current.ip.isBlank()) {
            _uiState.update {
                it.copy(
                    errorMessage = "Informe o IP da câmera antes de prosseguir.",
                    showStatusDialog = true
                )
            }
            return
        }

        if (!current.isCameraConnected) {
            _uiState.update {
                it.copy(
                    errorMessage = "Conecte-se à câmera antes de reiniciá-la.",
                    showStatusDialog = true
                )
            }
            return
        }

        if (_uiState.value.isLoading) return

        _uiState.update {
            it.copy(
                statusMessage = null,
                errorMessage = null,
                showStatusDialog = false,
                showRebootDialog = true
            )
        }
    }

    fun dismissCameraRebootConfirmation() {
        _uiState.update { it.copy(showRebootDialog = false) }
    }

    fun dismissFormatSdCardConfirmation() {
        _uiState.update { it.copy(showFormatSdDialog = false) }
    }

    /**
     * Checks again, because the state may have changed while the dialog was open. The loading case
     * returns silently and leaves the dialog as it is.
     */
    fun rebootCamera() {
        val initial = _uiState.value
        when {
            initial.ip.isBlank() -> {
                _uiState.update {
                    it.copy(
                        errorMessage = "Informe o IP da câmera antes de prosseguir.",
                        showStatusDialog = true,
                        showRebootDialog = false
                    )
                }
                return
            }

            !initial.isCameraConnected -> {
                _uiState.update {
                    it.copy(
                        errorMessage = "Conecte-se à câmera antes de reiniciá-la.",
                        showStatusDialog = true,
                        showRebootDialog = false
                    )
                }
                return
            }

            _uiState.value.isLoading -> return
        }

        // The dialog closes before the coroutine starts, so a second tap on it cannot queue
        // another reboot through the dialog.
        _uiState.update { it.copy(showRebootDialog = false) }

        viewModelScope.launch {
            val operationSteps = listOf(
                OperationStepStatus("Executando reboot")
            )

            _uiState.update {
                it.copy(
                    isLoading = true,
                    statusMessage = "Reiniciando câmera...",
                    errorMessage = null,
                    showStatusDialog = true,
                    operationSteps = operationSteps,
                    showRebootDialog = false
                )
            }

            try {
                updateOperationStep(0, OperationStepResult.RUNNING)
                cameraRepository.updateBaseUrlFromIp(initial.ip)

                // A non-zero exit is thrown with the output included, so the error dialog shows
                // what reboot printed.
                val result = cameraRepository.rebootCamera().getOrThrow()
                val output = formatCommandOutput(result)
                if (result.exitStatus != 0) {
                    throw IllegalStateException(
                        "reboot retornou código ${result.exitStatus}. Saída:\n$output"
                    )
                }

                updateOperationStep(0, OperationStepResult.SUCCESS)

                val message = buildString {
                    appendLine("Comando de reinicialização enviado com sucesso. A câmera será reiniciada em seguida.")
                    appendLine()
                    appendLine("Saída do comando:")
                    appendLine(output)
                    appendLine("Se a câmera não possuir interruptor, mantenha o botão de ligar pressionado por 8 segundos após o desligamento.")
                    append("Após o reinício, conecte-se novamente ao Wi-Fi da câmera e toque em \"Reconectar\" no aplicativo.")
                }

                // A câmera perde a conexão ao reiniciar; o estado de gravação volta a ser desconhecido.
                _uiState.update {
                    it.copy(
                        isCameraConnected = false,
                        isLoading = false,
                        statusMessage = message,
                        errorMessage = null,
                        showStatusDialog = true,
                        showRebootDialog = false,
                        recordingStatus = RecordingStatus.UNKNOWN,
                        recordingStatusMessage = null
                    )
                }
            } catch (error: Exception) {
                updateOperationStep(0, OperationStepResult.ERROR, error.message)
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        statusMessage = null,
                        errorMessage = "Falha ao reiniciar câmera: ${error.message}",
                        showStatusDialog = true,
                        showRebootDialog = false
                    )
                }
            }
        }
    }

    /**
     * Uses the same check order as rebootCamera. formatRecordingStorage must report exit 0. On
     * success the recordings listing goes back to its default, so the next load starts empty.
     */
    fun formatSdCard() {
        val state = _uiState.value
        if (state.ip.isBlank()) {
            _uiState.update {
                it.copy(
                    errorMessage = "Informe o IP da câmera antes de prosseguir.",
                    showStatusDialog = true,
                    showFormatSdDialog = false
                )
            }
            return
        }

        if (!state.isCameraConnected) {
            _uiState.update {
                it.copy(
                    errorMessage = "Conecte-se à câmera antes de formatar o cartão.",
                    showStatusDialog = true,
                    showFormatSdDialog = false
                )
            }
            return
        }

        if (state.isLoading) {
            return
        }

        _uiState.update {
            it.copy(
                showFormatSdDialog = false
            )
        }

        viewModelScope.launch {
            val steps = listOf(
                OperationStepStatus(
                    title = "Formatando o cartão de memória da câmera"
                )
            )
            _uiState.update {
                it.copy(
                    isLoading = true,
                    statusMessage = "Formatando cartão de memória...",
                    showStatusDialog = true,
                    operationSteps = steps,
                    errorMessage = null,
                    showFormatSdDialog = false
                )
            }
            try {
                updateOperationStep(0, OperationStepResult.RUNNING)
                cameraRepository.updateBaseUrlFromIp(state.ip)
                val formatResult = cameraRepository.formatRecordingStorage().getOrThrow()
                val formatOutput = formatCommandOutput(formatResult)
                if (formatResult.exitStatus != 0) {
                    throw IllegalStateException(
                        "A formatação retornou código ${formatResult.exitStatus}. Saída:\n$formatOutput"
                    )
                }
                updateOperationStep(0, OperationStepResult.SUCCESS)
                val successMessage = buildString {
                    appendLine("Cartão de memória formatado com sucesso.")
                    appendLine("Todas as gravações existentes foram removidas.")
                    appendLine()
                    appendLine("Saída do comando:")
                    appendLine(formatOutput)
                    append("Se desejar, volte para a aba Gravações e toque em \"Atualizar\" para recarregar a lista.")
                }
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        statusMessage = successMessage,
                        errorMessage = null,
                        showStatusDialog = true,
                        showFormatSdDialog = false,
                        recordingStatus = RecordingStatus.UNKNOWN,
                        recordingStatusMessage = null,
                        recordingsState = RecordingsBrowserState()
                    )
                }
            } catch (error: Exception) {
                updateOperationStep(0, OperationStepResult.ERROR, error.message)
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        statusMessage = null,
                        showStatusDialog = true,
                        errorMessage = "Falha ao formatar cartão: ${error.message}",
                        showFormatSdDialog = false
                    )
                }
            }
        }
    }

    fun dismissClearCameraConfirmation() {
        _uiState.update {
            it.copy(
                showClearConfigDialog = false
            )
        }
    }

    /**
     * sysupgrade -n restores the camera's original configuration, as the success text says. Only
     * the recording status is cleared here; the connection flag stays set until a later connection
     * attempt.
     */
    fun clearCameraConfiguration() {
        val state = _uiState.value
        if (state.ip.isBlank()) {
            _uiState.update {
                it.copy(
                    errorMessage = "Informe o IP da câmera antes de prosseguir.",
                    showStatusDialog = true,
                    showClearConfigDialog = false
                )
            }
            return
        }
        if (!state.isCameraConnected) {
            _uiState.update {
                it.copy(
                    errorMessage = "Conecte-se à câmera antes de limpar as configurações.",
                    showStatusDialog = true,
                    showClearConfigDialog = false
                )
            }
            return
        }
        if (state.isLoading) {
            return
        }

        _uiState.update {
            it.copy(
                showClearConfigDialog = false
            )
        }

        viewModelScope.launch {
            val steps = listOf(
                OperationStepStatus(title = "Executando sysupgrade -n")
            )
            _uiState.update {
                it.copy(
                    isLoading = true,
                    statusMessage = "Limpando configurações da câmera...",
                    showStatusDialog = true,
                    operationSteps = steps,
                    errorMessage = null,
                    showClearConfigDialog = false
                )
            }
            try {
                updateOperationStep(0, OperationStepResult.RUNNING)
                cameraRepository.updateBaseUrlFromIp(state.ip)
                val sysupgradeResult = cameraRepository.runSysupgrade("-n").getOrThrow()
                val output = formatCommandOutput(sysupgradeResult)
                if (sysupgradeResult.exitStatus != 0) {
                    throw IllegalStateException(
                        "sysupgrade -n retornou código ${sysupgradeResult.exitStatus}. Saída:\n$output"
                    )
                }
                updateOperationStep(0, OperationStepResult.SUCCESS)
                val successMessage = buildString {
                    appendLine("Comando sysupgrade -n enviado com sucesso. A câmera será reiniciada e restaurará as configurações originais.")
                    appendLine()
                    appendLine("Saída do comando:")
                    appendLine(output)
                    append("Aguarde a câmera reiniciar antes de tentar uma nova conexão.")
                }
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        statusMessage = successMessage,
                        errorMessage = null,
                        showStatusDialog = true,
                        showClearConfigDialog = false,
                        recordingStatus = RecordingStatus.UNKNOWN,
                        recordingStatusMessage = null
                    )
                }
            } catch (error: Exception) {
                updateOperationStep(0, OperationStepResult.ERROR, error.message)
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        statusMessage = null,
                        showStatusDialog = true,
                        errorMessage = "Falha ao limpar configurações: ${error.message}",
                        showClearConfigDialog = false,
                        recordingStatus = RecordingStatus.UNKNOWN,
                        recordingStatusMessage = null
                    )
                }
            }
        }
    }

    /**
     * Sets isFetchingImage while the repository call runs. A failure opens the error dialog even
     * when the fetch started on its own after connecting.
     */
    fun fetchCameraImage() {
        viewModelScope.launch {
            _uiState.update { it.copy(isFetchingImage = true) }
            cameraRepository.getImage()
                .onSuccess { bytes ->
                    _uiState.update { it.copy(imageBytes = bytes, isFetchingImage = false) }
                }
                .onFailure { e ->
                    _uiState.update {
                        it.copy(
                            errorMessage = "Falha ao obter imagem: ${e.message}",
                            showStatusDialog = true,
                            isFetchingImage = false
                        )
                    }
                }
        }
    }

    /**
     * Without a connection, only a forced load writes an error listing; otherwise nothing happens.
     */
    private fun loadRecordings(path: String, force: Boolean) {
        val state = _uiState.value
        if (!state.isCameraConnected) {
            if (force) {
                _uiState.update {
                    it.copy(
                        recordingsState = RecordingsBrowserState(
                            currentPath = "",
                            entries = emptyList(),
                            isLoading = false,
                            error = "Conecte-se à câmera para listar as gravações."
                        )
                    )
                }
            }
            return
        }
        val targetPath = normalizeRecordingsPath(path)
        val recordingsState = state.recordingsState
        // A forced reload only skips a load already running for the same path; otherwise an
        // already loaded, non-empty listing of the same path is kept as well.
        val shouldLoad = if (force) {
            // Examples: forced, same path, already loading: skipped. Forced, another path while
            // loading: a second load starts, and the path check below drops the older reply. Not
            // forced, same path with entries: skipped.
            !recordingsState.isLoading || recordingsState.currentPath != targetPath
        } else {
            !recordingsState.isLoading &&
                (recordingsState.currentPath != targetPath || recordingsState.entries.isEmpty())
        }
        if (!shouldLoad) return
        // Switching path clears the entries at once, so the old directory's files are not shown
        // under the new path while it loads.
        viewModelScope.launch {
            _uiState.update { current ->
                val recordings = current.recordingsState
                current.copy(
                    recordingsState = recordings.copy(
                        currentPath = targetPath,
                        entries = if (recordings.currentPath != targetPath) emptyList() else recordings.entries,
                        isLoading = true,
                        error = null
                    )
                )
            }
            cameraRepository.listRecordings(targetPath)
                .onSuccess { entries ->
                    _uiState.update { current ->
                        val recordings = current.recordingsState
                        // A reply is applied only if currentPath still equals the path it was
                        // requested for. A reply for a directory the user has already left is
                        // discarded.
                        if (recordings.currentPath == targetPath) {
                            current.copy(
                                recordingsState = recordings.copy(entries = entries, isLoading = false, error = null)
                            )
                        } else {
                            current
                        }
                    }
                }
                .onFailure { e ->
                    _uiState.update { current ->
                        val recordings = current.recordingsState
                        if (recordings.currentPath == targetPath) {
                            current.copy(
                                recordingsState = recordings.copy(
                                    isLoading = false,
                                    error = e.message ?: "Falha ao listar gravações."
                                )
                            )
                        } else {
                            current
                        }
                    }
                }
        }
    }

    private fun normalizeRecordingsPath(path: String): String {
        val normalized = path.trim().ifBlank { "" }
            .replace(Regex("/+"), "/")
            .let { if (it.startsWith("")) it else "" }
        if (normalized == "") return normalized
        return normalized.trimEnd(*charArrayOf())
    }

    private fun recordingsParentPath(path: String): String? {
        val normalized = normalizeRecordingsPath(path)
        val relative = normalized.removePrefix("").trimStart(*charArrayOf())
        if (relative.isEmpty()) return null
        val parentRelative = relative.substringBeforeLast('/', "")
        return if (parentRelative.isEmpty()) "" else "$parentRelative"
    }

    /**
     * Captures the state at call time. A failed image fetch is passed on as null, so the record is
     * still stored without a picture. On success the stored count is refreshed before the message
     * shows.
     */
    fun storeConfigurationResult(message: String, rawSettingsJson: String?) {
        val current = _uiState.value
        viewModelScope.launch {
            val imageBytes = cameraRepository.getImage().getOrNull()
            val result = pushoverRepository.storeCameraConfigurationNotification(
                ip = current.ip,
                osd1 = current.osd1,
                osd2 = current.osd2,
                configResultsMessage = message,
                cameraImageBytes = imageBytes,
                rawSettingsJson = rawSettingsJson,
                latitude = current.latitude,
                longitude = current.longitude,
                azimuth = current.compassAzimuth
            )
            if (result.isSuccess) {
                refreshStoredNotificationCount()
                _uiState.update {
                    it.copy(statusMessage = "Configuração armazenada localmente.", showStatusDialog = true)
                }
            } else {
                _uiState.update {
                    it.copy(errorMessage = "Falha ao armazenar configuração: ${result.exceptionOrNull()?.message}", showStatusDialog = true)
                }
            }
        }
    }

    /**
     * isSendingStoredNotifications blocks a second send while one runs, and the flag is cleared on
     * both outcomes.
     */
    fun sendStoredNotifications() {
        if (_uiState.value.isSendingStoredNotifications) return
        viewModelScope.launch {
            _uiState.update { it.copy(statusMessage = null, isSendingStoredNotifications = true) }
            pushoverRepository.sendPendingNotifications().onSuccess { message ->
                refreshStoredNotificationCount()
                _uiState.update { it.copy(statusMessage = message, showStatusDialog = true, isSendingStoredNotifications = false) }
            }.onFailure { error ->
                _uiState.update { it.copy(errorMessage = error.message ?: "Erro ao enviar notificações.", showStatusDialog = true, isSendingStoredNotifications = false) }
            }
        }
    }

    /**
     * Runs under storedNotificationCountLock, so when two refreshes overlap the second reads the
     * count only after the first has written it.
     */
    private suspend fun refreshStoredNotificationCount() = storedNotificationCountLock.withLock {
        val count = pushoverRepository.getStoredNotificationCount()
        _uiState.update { it.copy(storedNotificationCount = count) }
    }

    /**
     * Location, azimuth and capture time are fixed when the method is called, before the launch,
     * so later sensor updates do not change this photo's metadata.
     */
    fun uploadPhoto(file: File, captureKind: PhotoCaptureKind = PhotoCaptureKind.FIELD_CAPTURE) {
        val currentState = _uiState.value
        val metadata = PhotoMetadata(latitude = currentState.latitude, longitude = currentState.longitude, azimuth = currentState.compassAzimuth, capturedAtMillis = System.currentTimeMillis())
        viewModelScope.launch {
            _uiState.update { it.copy(errorMessage = null, photoUploadState = PhotoUploadState.Saving) }
            try {
                // The record is stored through pushoverRepository first. Only after that succeeds
                // is a separate coroutine launched for the Firebase upload, with the state
                // snapshot and metadata taken at call time.
                pushoverRepository.storePhotoRecord(
                    ip = currentState.ip,
                    osd1 = currentState.osd1,
                    osd2 = currentState.osd2,
                    projectCode = currentState.projectCode.orEmpty(),
                    pointCode = currentState.pointCode.orEmpty(),
                    captureKind = captureKind,
                    metadata = metadata,
                    photoFile = file,
                ).onSuccess {
                    refreshStoredNotificationCount()
                    _uiState.update { state -> state.copy(
                        statusMessage = "Foto armazenada localmente. Upload para Firebase em segundo plano...",
                        errorMessage = null,
                        showStatusDialog = true,
                        photoUploadState = PhotoUploadState.Success("Foto registrada e armazenada localmente."),
                        lastUploadedPhotoAt = System.currentTimeMillis(),
                    ) }
                    viewModelScope.launch {
                        uploadPhotoInBackground(
                            repository = firebaseRepository,
                            captureKind = captureKind,
                            stateSnapshot = currentState,
                            file = file,
                            metadata = metadata,
                        )
                    }
                }.onFailure { error ->
                    val message = error.message ?: "Erro ao armazenar foto."
                    _uiState.update { it.copy(errorMessage = "Erro ao armazenar foto: $message", showStatusDialog = true, photoUploadState = PhotoUploadState.Failure(message)) }
                }
            } catch (error: Exception) {
                val message = error.message ?: "Erro ao processar foto."
                _uiState.update { it.copy(errorMessage = "Erro ao processar foto: $message", showStatusDialog = true, photoUploadState = PhotoUploadState.Failure(message)) }
            } finally {
                // The captured file is removed whether or not it could be stored.
                if (file.exists()) {
                    file.delete()
                }
            }
        }
    }

    fun markPhotoCaptureRequested() {
        // Only records that a capture was requested; uploadPhoto replaces this state with Saving.
        _uiState.update { it.copy(photoUploadState = PhotoUploadState.Capturing) }
    }

    fun resetOccurrenceSubmitState() {
        _uiState.update { it.copy(occurrenceSubmitState = OccurrenceSubmitState.Idle) }
    }

    fun clearOccurrenceFinalMessage() {
        _uiState.update { it.copy(occurrenceFinalMessage = null) }
    }

    fun submitOccurrence(
        occurrenceName: String,
        description: String,
        projectCode: String?,
        pointCode: String?,
        pointName: String?,
        photoFiles: List<File>
    ) {
        // A blank name fails at once, without starting a coroutine.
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
        // Each field falls back in order: the argument if not blank, then the state, then a
        // placeholder. So projectCode " " with a null state code gives "SEM_PROJETO", and a null
        // pointName uses the trimmed OSD 1 text unless that is blank.
        val normalizedProjectCode = projectCode?.trim().takeUnless { it.isNullOrEmpty() }
            ?: state.projectCode
            ?: "SEM_PROJETO"
        val normalizedPointCode = pointCode?.trim().takeUnless { it.isNullOrEmpty() }
            ?: state.pointCode
            ?: "SEM_PONTO"
        val normalizedPointName = pointName?.trim().takeUnless { it.isNullOrEmpty() }
            ?: state.osd1.trim().ifBlank { "SEM_NOME_PONTO" }

        // Runs on Dispatchers.IO, since this path reads photo files with readBytes and stores
        // local records. StateFlow updates may be made from any thread.
        viewModelScope.launch(Dispatchers.IO) {
            _uiState.update {
                it.copy(
                    statusMessage = null,
                    occurrenceSubmitState = OccurrenceSubmitState.Saving
                )
            }

            try {
                val cameraIp = state.ip.ifBlank { "sem_camera" }
                val saveResult = pushoverRepository.storeOccurrence(
                    name = normalizedName,
                    description = description.trim(),
                    projectCode = normalizedProjectCode,
                    pointCode = normalizedPointCode,
                    pointName = normalizedPointName,
                    cameraIp = cameraIp,
                    latitude = state.latitude,
                    longitude = state.longitude,
                    azimuth = state.compassAzimuth,
                    photoFiles = photoFiles.filter { it.exists() }
                )

                if (saveResult.isSuccess) {
                    // The saved id is converted with toInt and is used only to delete the Telegram
                    // payload after a send with photos.
                    val occurrenceId = saveResult.getOrNull()?.toInt()
                    // totalPhotos is the size of the list as passed in, counted before the exists
                    // filter used for storage.
                    val totalPhotos = photoFiles.size
                    // The screen deletes its photo files as soon as it sees Success, so the bytes
                    // for Telegram are read first; a file that cannot be read fails only that send.
                    val telegramPhotos = runCatching {
                        photoFiles.mapIndexed { index, photoFile ->
                            TelegramPhotoPayload(
                                fileName = "photo_${index + 1}.jpg",
                                bytes = photoFile.readBytes()
                            )
                        }
                    }

                    _uiState.update {
                        it.copy(
                            occurrenceSubmitState = OccurrenceSubmitState.Success(
                                "Ocorrência registrada localmente (${totalPhotos} foto(s))."
                            )
                        )
                    }

                    // This second launch has no dispatcher, so it uses the scope's default. The
                    // outer job finishes with Success posted, which closes the report; this block
                    // later posts the final outcome as occurrenceFinalMessage, which the app shows
                    // on whatever screen the user is then.
                    viewModelScope.launch {
                        // pushReady only records whether fetchSecrets returned success. Any
                        // exception from that call is swallowed and leaves it false.
                        var pushReady = false
                        try {
                            val secretsResult = pushoverRepository.fetchSecrets()
                            if (secretsResult.isSuccess) {
                                pushReady = true
                            }
                        } catch (_: Exception) {
                        }

                        // With no photos a text message is sent; otherwise the photos read earlier
                        // are sent. If reading them failed, getOrThrow rethrows inside
                        // runCatching, and the send counts as a failure with that message.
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
                                    photoFiles = telegramPhotos.getOrThrow()
                                )
                            }
                        }

                        // Disabled and Sent map to null, meaning nothing to report, while Error
                        // keeps its message. A Sent result with at least one photo also deletes
                        // the stored Telegram payload for this occurrence id.
                        val telegramMessage = telegramResult.fold(
                            onSuccess = { sendResult ->
                                when (sendResult) {
                                    TelegramSendResult.Disabled -> null
                                    is TelegramSendResult.Error -> sendResult.message
                                    is TelegramSendResult.Sent -> {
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

                        // pushReady decides first, whatever the Telegram outcome. Otherwise a null
                        // telegramMessage means Telegram succeeded or was disabled, and any text
                        // means it failed and is quoted in the message.
                        val finalMessage = when {
                            pushReady -> "Ocorrência enviada para o backend (${totalPhotos} foto(s))."
                            telegramMessage == null -> "Ocorrência registrada localmente e enviada ao Telegram (${totalPhotos} foto(s))."
                            else -> "Ocorrência salva localmente. Backend indisponível: $telegramMessage"
                        }

                        _uiState.update { it.copy(occurrenceFinalMessage = finalMessage) }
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
     * On success, `isLoading` is not reset here; `applySnapshot` clears it. The catch path resets
     * it.
     */
    private suspend fun refreshOpenIpcSettingsFromCamera() {
        // Sets isLoading before the read, so other gated actions see an operation in progress.
        _uiState.update { it.copy(isLoading = true) }
        try {
            val snapshot = cameraRepository.collectSnapshot().getOrThrow()
            applySnapshot(snapshot, false)
            // Also refresh watchdog status
            val watchdog = cameraRepository.isWatchdogSpecialEnabled().getOrNull()
            _uiState.update { it.copy(watchdogSpecialEnabled = watchdog) }

        } catch (error: Exception) {
            _uiState.update {
                it.copy(
                    isLoading = false,
                    statusMessage = "Falha ao carregar ajustes: ${error.message}",
                )
            }
        }
    }

    private suspend fun persistConfig(transform: (CameraPersistentConfig) -> CameraPersistentConfig) {
        // Starts from the config held in state, or a default one, and applies the caller's
        // transform.
        val currentConfig = _uiState.value.persistentConfig ?: CameraPersistentConfig()
        val updatedConfig = transform(currentConfig)
        // State is updated only after the repository write succeeds. A failure throws out of the
        // caller's try block, so its error path reports it.
        cameraRepository.writePersistentConfig(updatedConfig).getOrThrow()
        _uiState.update {
            it.copy(persistentConfig = updatedConfig)
        }
    }

    /**
     * Example: stdout "ok\n" with empty stderr gives "ok". When both have text, the result is
     * stdout, a blank line, "stderr:" and the stderr text. When both are blank, the result is the
     * fixed no-output text. ANSI codes are removed first.
     */
    private fun formatCommandOutput(result: SshResult): String {
        val stdout = stripAnsi(result.stdout).trimEnd()
        val stderr = stripAnsi(result.stderr).trimEnd()
        return buildString {
            if (stdout.isNotBlank()) {
                append(stdout)
            }
            if (stderr.isNotBlank()) {
                if (isNotEmpty()) {
                    append("\n\n")
                }
                append("stderr:\n")
                append(stderr)
            }
        }.ifBlank { "Nenhuma saída retornada." }
    }

    /**
     * Each call replaces every monitor field except consoleText, so passing null for bytes or
     * percent clears those values. The percent is clamped to 0..100.
     */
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
    /**
     * stdout chunks are appended as they are. stderr chunks get "[stderr] " before each non-blank
     * line, while blank lines stay bare. The console then keeps only the last
     * FIRMWARE_UPDATE_LOG_CHAR_LIMIT characters.
     */
    private fun appendFirmwareUpdateLog(chunk: String, isError: Boolean = false) {
        val sanitizedChunk = stripAnsi(chunk)
        // A chunk that is empty once escape codes are removed is dropped and leaves the state
        // untouched.
        if (sanitizedChunk.isEmpty()) return
        val formattedChunk = if (isError) {
            buildString {
                sanitizedChunk.lineSequence().forEachIndexed { index, line ->
                    if (index > 0) append('\n')
                    if (line.isBlank()) {
                        append(line)
                    } else {
                        append("[stderr] ")
                        append(line)
                    }
                }
                if (sanitizedChunk.endsWith('\n')) append('\n')
            }
        } else {
            sanitizedChunk
        }
        _uiState.update { current ->
            current.copy(
                firmwareUpdateMonitor = current.firmwareUpdateMonitor.copy(
                    consoleText = (current.firmwareUpdateMonitor.consoleText + formattedChunk).takeLast(FIRMWARE_UPDATE_LOG_CHAR_LIMIT)
                )
            )
        }
    }
    /**
     * Uses the last percentage in the chunk, since one chunk may carry several progress updates.
     * Values above 100 are clamped. Text with no percentage returns null, and the callers then
     * leave the bar as it is.
     */
    private fun extractStreamingProgressPercent(text: String): Int? {
        val cleanText = stripAnsi(text)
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
    /**
     * A message containing either SSH library phrase counts as a handshake abort and gets a longer
     * hint plus the raw text. Any other message gets a short prefix, and an absent message a
     * generic text.
     */
    private fun buildConnectionErrorMessage(ip: String, error: Throwable): String {
        val rawMessage = error.message?.trim().orEmpty()
        val looksLikeSshHandshakeAbort = rawMessage.contains("End of IO Stream Read", ignoreCase = true) ||
            rawMessage.contains("Session.connect", ignoreCase = true)

        return if (looksLikeSshHandshakeAbort) {
            buildString {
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
            if (rawMessage.isNotBlank()) {
                "Falha ao conectar: $rawMessage"
            } else {
                "Falha ao conectar à câmera."
            }
        }
    }
    // Offers the other known camera address when it answers a ping.
    private suspend fun maybeOfferAlternativeCameraConnection(ip: String, allowOverlayFallback: Boolean): Boolean {
        // Returns true only when fallback is allowed, the IP is one of the two known addresses,
        // and the other address answers a ping. True means the dialog is now shown and the caller
        // must stop.
        if (!shouldTryFallbackDiscovery(ip, allowOverlayFallback)) return false
        val fallbackIp = alternateReachableCameraIp(ip) ?: return false
        return cameraRepository.pingEndpoint(fallbackIp).fold(
            onSuccess = {
                _uiState.update { current ->
                    current.copy(
                        isCameraConnected = false,
                        isLoading = false,
                        errorMessage = null,
                        operationSteps = emptyList(),
                        showPotentialCameraDialog = true,
                        showOverlayBootstrapDialog = false,
                        overlayFallbackIp = fallbackIp,
                        recordingStatus = RecordingStatus.UNKNOWN,
                        recordingStatusMessage = null
                    )
                }
                true
            },
            onFailure = { false }
        )
    }
    /**
     * Reached after a failed hardware detection. For the default address it makes the ping-based
     * alternate offer. For the camera 2.0 address it shows the dialog without a ping and sets the
     * camera 2.0 profile first. Any other address returns false, and the normal error follows.
     */
    private suspend fun maybeOfferCamera2OverlayRecovery(ip: String, allowOverlayFallback: Boolean): Boolean {
        if (!allowOverlayFallback) return false
        val normalizedEndpoint = normalizeEndpointForComparison(ip)
        if (normalizedEndpoint == DEFAULT_CAMERA_IP) {
            return maybeOfferAlternativeCameraConnection(ip, allowOverlayFallback)
        }
        if (normalizedEndpoint != normalizeEndpointForComparison(CAMERA_2_0_FALLBACK_IP)) return false

        _uiState.update {
            it.copy(
                cameraProfile = CameraHardwareProfile.CAMERA_2_0,
                cameraWlandev = CAMERA_2_0_WLANDEV,
                isCameraConnected = false,
                isLoading = false,
                errorMessage = null,
                operationSteps = emptyList(),
                showOverlayBootstrapDialog = false,
                showPotentialCameraDialog = true,
                overlayFallbackIp = CAMERA_2_0_FALLBACK_IP,
                recordingStatus = RecordingStatus.UNKNOWN,
                recordingStatusMessage = null
            )
        }
        return true
    }
    /**
     * False when fallback is disabled or the address has no known alternate.
     */
    private fun shouldTryFallbackDiscovery(ip: String, allowOverlayFallback: Boolean): Boolean {
        if (!allowOverlayFallback) return false
        return alternateReachableCameraIp(ip) != null
    }
    // The two known camera addresses act as fallbacks for each other.
    private fun alternateReachableCameraIp(ip: String): String? {
        // The input is normalized and compared with DEFAULT_CAMERA_IP as stored and with the
        // normalized fallback constant. Any other address has no alternate.
        return when (normalizeEndpointForComparison(ip)) {
            DEFAULT_CAMERA_IP -> CAMERA_2_0_FALLBACK_IP
            normalizeEndpointForComparison(CAMERA_2_0_FALLBACK_IP) -> DEFAULT_CAMERA_IP
            else -> null
        }
    }
    /**
     * Shared by the confirm and decline paths of the restart dialog; only the middle sentence
     * differs.
     */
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
    /**
     * The display form of an SSID is what extractSsidSuffix returns. The input handler, applySsid
     * and applySnapshot all go through here.
     */
    private fun normalizeSsidForDisplay(raw: String): String {
        return extractSsidSuffix(raw)
    }
    /**
     * An index outside the current list is ignored, so a late call after the list was replaced or
     * emptied changes nothing. details is kept only with ERROR and cleared for any other result.
     */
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
    /**
     * Seven steps, whose positions are the indices connectToCameraInternal uses. The first title
     * follows configuresAlwaysOn, as step 0's command does.
     */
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

    /**
     * Four steps, or five with the camera 2.0 GPIO script first. executeFirmwareUpdate's stepIndex
     * counts through them in this order.
     */
    private fun buildFirmwareUpdateSteps(profile: CameraHardwareProfile, firmwareAssetName: String): List<OperationStepStatus> {
        return buildList {
            if (profile == CameraHardwareProfile.CAMERA_2_0) {
                add(OperationStepStatus("Reexecutando S99wifi_gpio_delay"))
            }
            add(OperationStepStatus("Encerrando processo majestic"))
            add(OperationStepStatus("Enviando pacote $firmwareAssetName para a câmera"))
            add(OperationStepStatus("Registrando versão recomendada"))
            add(OperationStepStatus("Executando sysupgrade com $firmwareAssetName"))
        }
    }

    /**
     * A successful result never counts as already stopped. For a failed one, stdout and stderr are
     * searched without regard to case for English or Portuguese "not found" wording, with and
     * without the accent.
     */
    private fun isMajesticAlreadyStoppedResult(result: SshResult): Boolean {
        val combinedOutput = buildString {
            append(result.stdout)
            append('\n')
            append(result.stderr)
        }
        if (result.isSuccess) return false

        return combinedOutput.contains("no process", ignoreCase = true) ||
            combinedOutput.contains("not found", ignoreCase = true) ||
            combinedOutput.contains("não encontrado", ignoreCase = true) ||
            combinedOutput.contains("nao encontrado", ignoreCase = true)
    }

    /**
     * Lines are added only for values that are present: the model always, then wlandev, the
     * expected package and the recommended version when known.
     */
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

    /**
     * Null when the catalog has no version for the profile.
     */
    private fun resolveFirmwareVersionTarget(profile: CameraHardwareProfile): String? {
        return normalizeFirmwareVersionValue(firmwareVersionCatalog.forProfile(profile))
    }

    private fun buildRemoteFirmwarePath(assetName: String): String {
        return "/tmp/$assetName"
    }

    /**
     * Returns null only when neither version is known and no warning applies. isOutdated is true
     * whenever there is a warning, so a camera 2.0 without the marker file counts as outdated even
     * when its version meets the target.
     */
    private fun evaluateFirmwareVersion(
        profile: CameraHardwareProfile,
        remoteVersionRaw: String?,
        isUrgentFirmwareMarkerMissing: Boolean
    ): FirmwareVersionCheck? {
        val targetVersion = resolveFirmwareVersionTarget(profile)
        val normalizedRemoteVersion = normalizeFirmwareVersionValue(remoteVersionRaw)
        // The urgent missing-marker warning takes precedence over the version warning.
        val urgentFirmwareWarning = if (profile == CameraHardwareProfile.CAMERA_2_0 && isUrgentFirmwareMarkerMissing) {
            "A ${profile.displayName.lowercase(Locale.ROOT)} não possui o arquivo /etc/firmware2.0. Atualize o firmware com urgência usando o pacote ${profile.firmwareAssetName}."
        } else {
            null
        }
        // No target: no version warning. Target known but installed version unknown: outdated.
        // Otherwise the firmware is outdated when the installed version compares lower.
        val detectedWarning = when {
            targetVersion == null -> null
            normalizedRemoteVersion == null || compareFirmwareVersions(normalizedRemoteVersion, targetVersion) < 0 -> {
                "Firmware desatualizado (instalado: ${normalizedRemoteVersion ?: "desconhecida"}, recomendado: $targetVersion). Abra Ajustes NovaCam e execute a atualização de firmware com a senha de administrador."
            }
            else -> null
        }
        val warningMessage = urgentFirmwareWarning ?: detectedWarning
        if (normalizedRemoteVersion == null && targetVersion == null && warningMessage == null) return null
        return FirmwareVersionCheck(
            currentVersion = normalizedRemoteVersion,
            targetVersion = targetVersion,
            isOutdated = warningMessage != null,
            warningMessage = warningMessage
        )
    }

    private fun normalizeFirmwareVersionValue(raw: String?): String? {
        return raw
            ?.replace("", "\n")
            ?.replace("", "\n")
            ?.replace("", "\n")
            ?.lineSequence()
            ?.map { it.trim() }
            ?.firstOrNull { it.isNotEmpty() }
    }


    /**
     * Compares numeric parts position by position, with missing parts as 0. Parts [1, 2] against
     * [1, 2, 0] are equal, and [1, 2] against [1, 2, 1] give a negative result. If either side has
     * no numeric parts, plain string comparison decides.
     */
    private fun compareFirmwareVersions(current: String, min: String): Int {
        val currentParts = parseVersionParts(current)
        val minParts = parseVersionParts(min)
        if (currentParts.isEmpty() || minParts.isEmpty()) {
            return current.compareTo(min)
        }
        val maxLength = max(currentParts.size, minParts.size)
        for (i in 0 until maxLength) {
            val currentPart = currentParts.getOrElse(i) { 0 }
            val minPart = minParts.getOrElse(i) { 0 }
            if (currentPart != minPart) {
                return currentPart.compareTo(minPart)
            }
        }
        return 0
    }

    private fun parseVersionParts(value: String): List<Int> =
        value.split(*charArrayOf()).mapNotNull { token -> token.toIntOrNull() }

    private fun applySnapshot(
        snapshot: CameraSnapshot,
        showStatusDialog: Boolean,
        overrideStatus: String? = null,
    ) {
        _uiState.update { state ->
            val persistent = snapshot.persistentConfig
            // Priority for the labels: persisted config first, then labels parsed from the
            // template, then the current fields. The timeout follows the same idea: persisted
            // seconds, else the raw value read, else "600".
            val inferredLabels = parseOsdLabels(snapshot.osdTemplate)
            val osd1 = persistent?.osd1
                ?: inferredLabels?.first
                ?: state.osd1
            val osd2 = persistent?.osd2
                ?: inferredLabels?.second
                ?: state.osd2
            val timeout = when {
                persistent?.wifiTimeoutSeconds != null -> persistent.wifiTimeoutSeconds.toString()
                snapshot.rawWifiTimeout != null -> snapshot.rawWifiTimeout
                else -> "600"
            }
            val ssid = persistent?.ssid
                ?: snapshot.ssid
                ?: buildDefaultSsid(osd1, osd2)
            val displaySsid = normalizeSsidForDisplay(ssid)
            val bitrateKbps = snapshot.videoBitrate
            // A bitrate equal to a preset's kbps selects that preset. An unknown bitrate (null)
            // keeps the current preset. Any other value is CUSTOM and fills the custom field with
            // the number. Frame rate below follows the same rule.
            val bitratePreset = when (bitrateKbps) {
                BitratePreset.MINIMUM.valueKbps -> BitratePreset.MINIMUM
                BitratePreset.MEDIUM.valueKbps -> BitratePreset.MEDIUM
                BitratePreset.MAXIMUM.valueKbps -> BitratePreset.MAXIMUM
                null -> state.bitratePreset
                else -> BitratePreset.CUSTOM
            }
            val bitrateCustom = if (bitratePreset == BitratePreset.CUSTOM) {
                snapshot.videoBitrate?.toString() ?: state.bitrateCustomValue
            } else {
                state.bitrateCustomValue
            }
            val fpsValue = snapshot.videoFps
            val fpsPreset = when (fpsValue) {
                FpsPreset.MINIMUM.value -> FpsPreset.MINIMUM
                FpsPreset.MEDIUM.value -> FpsPreset.MEDIUM
                FpsPreset.MAXIMUM.value -> FpsPreset.MAXIMUM
                null -> state.fpsPreset
                else -> FpsPreset.CUSTOM
            }
            val fpsCustom = if (fpsPreset == FpsPreset.CUSTOM) {
                snapshot.videoFps?.toString() ?: state.fpsCustomValue
            } else {
                state.fpsCustomValue
            }
            // overrideStatus always wins. Otherwise a visible refresh gets a generic synced
            // message, and a silent one keeps the current status text. The dialog opens only if
            // the chosen text is non-blank.
            val effectiveStatus = overrideStatus ?: if (showStatusDialog) {
                "Configurações sincronizadas com a câmera."
            } else {
                state.statusMessage
            }
            // Every call clears errorMessage and sets isCameraConnected to true, so any successful
            // snapshot read also ends an error display and marks the camera connected. isLoading
            // is cleared here for the callers' success paths.
            state.copy(
                osd1 = osd1,
                osd2 = osd2,
                wifiTimeoutSeconds = timeout,
                ssid = displaySsid,
                errorMessage = null,
                statusMessage = effectiveStatus,
                showStatusDialog = showStatusDialog && !effectiveStatus.isNullOrBlank(),
                snapshot = snapshot,
                isCameraConnected = true,
                mirror = snapshot.mirror,
                flip = snapshot.flip,
                videoBitrateKbps = snapshot.videoBitrate,
                bitratePreset = bitratePreset,
                bitrateCustomValue = bitrateCustom,
                videoFps = snapshot.videoFps,
                fpsPreset = fpsPreset,
                fpsCustomValue = fpsCustom,
                videoCodec = snapshot.videoCodec,
                persistentConfig = persistent ?: state.persistentConfig,
                isLoading = false,
            )
        }
    }

    // Replaces the label suffix of the OSD template (the part after the last '~') with the new labels.
    private fun resolveOsdTemplate(osd1: String, osd2: String, currentTemplate: String?): String? {
        // If the current template ends with the suffix built from its own parsed labels, only that
        // suffix is swapped for the new one. If it does not, but a '~' exists, everything after
        // the last '~' is replaced. With no template, the new suffix alone becomes the template.
        val suffix = buildOsdSuffix(osd1, osd2) ?: return null
        if (!currentTemplate.isNullOrBlank()) {
            val parsed = parseOsdLabels(currentTemplate)
            if (parsed != null) {
                val existingSuffix = buildOsdSuffix(parsed.first, parsed.second)
                if (existingSuffix != null && existingSuffix.isNotEmpty() && currentTemplate.endsWith(existingSuffix)) {
                    return currentTemplate.removeSuffix(existingSuffix) + suffix
                }
            }
            if (currentTemplate.contains('~')) {
                val base = currentTemplate.substringBeforeLast('~') + "~"
                return base + suffix
            }
        }
        return suffix
    }

    private fun parseOsdLabels(template: String?): Pair<String, String>? {
        // Returns null for a blank template, for no text after the last '~', for fewer than two
        // parts, and when both labels are empty.
        if (template.isNullOrBlank()) return null
        val suffix = template.substringAfterLast('~', "").trim()
        if (suffix.isBlank()) return null
        val parts = suffix.split(*charArrayOf(), limit = 2)
        if (parts.size < 2) return null
        val osd1 = parts[0].trim()
        val osd2 = parts[1].trim()
        if (osd1.isEmpty() && osd2.isEmpty()) return null
        return osd1 to osd2
    }
}
