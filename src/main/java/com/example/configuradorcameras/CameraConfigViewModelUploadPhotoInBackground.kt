/*
 * Uploads a captured camera photo in the background. The upload is tagged with the IP, OSD texts,
 * project and point codes taken from a state snapshot, plus the capture kind's storage key.
 */
package com.example.configuradorcameras

import android.util.Log
import kotlinx.coroutines.withTimeout
import java.io.File

/** Envia a foto ao Firebase com limite de 15 s; falhas são apenas registradas em log. */
internal suspend fun uploadPhotoInBackground(
    repository: FirebaseRepository,
    file: File,
    stateSnapshot: CameraConfigUiState,
    metadata: PhotoMetadata,
    captureKind: PhotoCaptureKind
) {
    try {
        // When the time runs out, withTimeout throws TimeoutCancellationException, which is an
        // Exception. The catch below logs it like any other error, so nothing reaches the caller.
        val result = withTimeout(15_000L) {
            repository.uploadCameraPhoto(
                file,
                stateSnapshot.ip,
                stateSnapshot.osd1,
                stateSnapshot.osd2,
                metadata,
                stateSnapshot.projectCode,
                stateSnapshot.pointCode,
                stateSnapshot.osd1,
                captureKind.storageKey
            )
        }
    // A failed Result is only logged with its exception message and is never rethrown.
    if (result.isSuccess)
            Log.d("CameraConfigViewModel", "Foto ${captureKind.label} sincronizada com Firebase em segundo plano.")
    else
            Log.w("CameraConfigViewModel", "Firebase upload falhou (background): ${result.exceptionOrNull()?.message}")
    } catch (e: Exception) {
        Log.w("CameraConfigViewModel", "Firebase upload falhou (background): ${e.message}")
    }
}
