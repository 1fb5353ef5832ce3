package com.example.configuradorcameras

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CameraConfigViewModel(
    private val cameraRepository: CameraRepository,
    private val apkUpdateRepository: ApkUpdateRepository
) : ViewModel() {

    // ── State ────────────────────────────────────────────────────────────────

    private val _uiState = MutableStateFlow(CameraConfigUiState())

    companion object

    // ── Update state ─────────────────────────────────────────────────────────

    fun downloadAndInstallUpdate(context: Context) {
        // Without a manifest there is nothing to download, so the call does nothing; the prompt is
        // only cleared once a download actually starts.
        val manifest = _uiState.value.apkUpdateState.manifest ?: return
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    statusMessage = "Baixando atualização ${manifest.versionName}...",
                    isAlertMessage = true,
                    apkUpdateState = it.apkUpdateState.copy(status = ApkUpdateStatusType.DOWNLOADING, error = null, pendingFile = null, downloadPercent = 0, downloadedBytes = 0L, totalBytes = null),
                    shouldPromptForUpdate = false
                )
            }
            try {
                val handle = apkUpdateRepository.enqueueDownload(manifest)
                _uiState.update {
                    it.copy(apkUpdateState = it.apkUpdateState.copy(downloadId = handle.id, pendingFile = null))
                }
                val file = apkUpdateRepository.awaitDownload(handle) { progress ->
                    val percent = progress.percent
                    val downloadedBytes = progress.bytesDownloaded
                    // A non-positive total means the size is unknown; it is stored as null so the
                    // message falls back to showing only the bytes received.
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
                            isAlertMessage = true,
                            apkUpdateState = state.apkUpdateState.copy(
                                downloadPercent = percent,
                                downloadedBytes = downloadedBytes,
                                totalBytes = totalBytes
                            )
                        )
                    }
                }
                // The bytes and total are taken from the finished file rather than the last
                // progress report, so the final state always reads 100% even if the last callback
                // came earlier.
                _uiState.update {
                    it.copy(
                        statusMessage = "Atualização baixada. Iniciando instalação...",
                        isAlertMessage = true,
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
                        // The context passed in may not be an Activity, and starting an activity
                        // from such a context requires a new task.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(permissionIntent)
                }
                context.startActivity(installIntent)
                _uiState.update {
                    it.copy(
                        statusMessage = "Instalação em andamento.",
                        isAlertMessage = true,
                        apkUpdateState = it.apkUpdateState.copy(status = ApkUpdateStatusType.INSTALLING)
                    )
                }
            } catch (exception: Exception) {
                // Any failure in enqueueing, downloading, building the intent or starting an
                // activity lands here and clears the pending file and progress, so the UI does not
                // offer a half-finished download.
                _uiState.update {
                    it.copy(
                        errorMessage = "Falha ao atualizar aplicativo: ${exception.message}",
                        isAlertMessage = true,
                        apkUpdateState = it.apkUpdateState.copy(status = ApkUpdateStatusType.ERROR, error = exception.message, pendingFile = null, downloadPercent = null, downloadedBytes = null, totalBytes = null)
                    )
                }
            }
        }
    }

    fun dismissUpdatePrompt() = _uiState.update { it.copy(shouldPromptForUpdate = false) }

    // ── Recordings ────────────────────────────────────────────────────────────

    fun ensureRecordingsLoaded(force: Boolean = false) {
        val snapshot = _uiState.value
        if (!snapshot.isCameraConnected) {
            // Without a connection the listing is only reset when forced; an unforced call leaves
            // any earlier listing untouched.
            if (force) {
                _uiState.update {
                    it.copy(
                        recordingsState = RecordingsBrowserState(
                            "/mnt/mmcblk0p1",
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
        // An unforced call skips loading while a load is running or once entries exist; an empty
        // finished listing is loaded again on the next call.
        if (!force && (recordingsState.isLoading || recordingsState.entries.isNotEmpty())) return
        loadRecordings(recordingsState.currentPath, force)
    }

    fun refreshRecordings() = loadRecordings(_uiState.value.recordingsState.currentPath, force = true)

    fun enterRecordingDirectory(entry: CameraRecordingEntry) {
        if (!entry.isDirectory) return
        loadRecordings(entry.path, force = true)
    }

    fun navigateUpRecordings() {
        // When the current path has no parent the call does nothing.
        val parent = recordingsParentPath(_uiState.value.recordingsState.currentPath) ?: return
        loadRecordings(parent, force = true)
    }

    fun buildRecordingStreamUrl(entry: CameraRecordingEntry): String? {
        // Any exception while building the URL is turned into null, so callers must handle a
        // missing URL.
        return runCatching {
            cameraRepository.buildRecordingStreamUrl(entry.path, true)
        }.getOrNull()
    }

    // ── Connection ────────────────────────────────────────────────────────────

    fun connectToCamera() {
        viewModelScope.launch { connectToCameraInternal(_uiState.value.ip, true) }
    }

    /**
     * The candidate is cleared along with the flag so a later dialog never shows a stale camera.
     */
    fun dismissPotentialCameraDialog() =
        _uiState.update { it.copy(isPotentialCameraDialogVisible = false, potentialCameraCandidate = null) }
}
