/*
 * Uploads an occurrence report's photos one at a time, then saves one record with the resulting
 * URLs and success and failure counts. It marks the local occurrence as synced only when that save
 * succeeds. Failures are caught and logged rather than rethrown, so this can run in the
 * background.
 */
package com.example.configuradorcameras

import android.util.Log
import java.io.File
import kotlinx.coroutines.withTimeout

suspend fun CameraConfigViewModel.syncOccurrence(
    snapshot: CameraConfigUiState,
    photoFiles: List<File>,
    localOccurrenceId: Int?,
    name: String,
    description: String,
    normalizedProjectCode: String,
    normalizedPointCode: String,
    normalizedPointName: String,
    cameraIp: String
) {
    try {
        // One timestamp serves as both the photos' capture time and the record's createdAt, so the
        // two match.
        val createdAt = System.currentTimeMillis()
        
        val photoMetadata = PhotoMetadata(
            latitude = snapshot.latitude,
            longitude = snapshot.longitude,
            azimuth = snapshot.compassAzimuth,
            capturedAtMillis = createdAt
        )
        
        val uploadedPhotoUrls = mutableListOf<String>()
        var failedUploads = 0
        
        // Files missing from disk are skipped without counting as failures, yet photosRequested
        // counts them. With 3 files, one missing and one failing, the record shows 3 requested, 1
        // uploaded and 1 failed.
        photoFiles.filter { it.exists() }.forEach { photoFile ->
            try {
                // Each photo gets its own 20-second limit, and the timeout is caught below, so one
                // slow upload doesn't stop the rest.
                val uploadResult = withTimeout(20_000L) {
                    firebaseRepository.uploadCameraPhoto(
                        photoFile = photoFile,
                        cameraIp = cameraIp,
                        osd1 = normalizedPointName,
                        osd2 = name,
                        metadata = photoMetadata,
                        projectCode = normalizedProjectCode,
                        pointCode = normalizedPointCode,
                        pointName = normalizedPointName,
                        captureType = "occurrence_report"
                    )
                }
                uploadResult.onSuccess { url ->
                    uploadedPhotoUrls += url
                }.onFailure {
                    failedUploads++
                }
            } catch (e: Exception) {
                // Any failure during upload (timeout included) counts as a failed photo
                Log.w("CameraConfigViewModel", "Timeout no upload da foto: ${photoFile.name}")
                failedUploads++
            }
        }
        
        val occurrenceData = hashMapOf<String, Any?>(
            "id" to localOccurrenceId?.let { "occurrence_$it" },
            "name" to name,
            "description" to description.trim(),
            "projectCode" to normalizedProjectCode,
            "pointCode" to normalizedPointCode,
            "pointName" to normalizedPointName,
            "cameraIp" to cameraIp,
            "photoUrls" to uploadedPhotoUrls,
            "photosCount" to uploadedPhotoUrls.size,
            "photosRequested" to photoFiles.size,
            "photosFailed" to failedUploads,
            "latitude" to snapshot.latitude,
            "longitude" to snapshot.longitude,
            "azimuth" to snapshot.compassAzimuth,
            "createdAt" to createdAt
        )
        
        val saveResult = firebaseRepository.saveOccurrence(occurrenceData)
        if (saveResult.isSuccess) {
            // Only a successful save marks the local copy as synced, so a failed save leaves it
            // unsynced.
            localOccurrenceId?.let { pushoverRepository.markOccurrenceAsSynced(it) }
            Log.d("CameraConfigViewModel", "Ocorrência sincronizada com Firebase em segundo plano.")
        } else {
            Log.w("CameraConfigViewModel", "Falha ao sincronizar ocorrência com Firebase: ${saveResult.exceptionOrNull()?.message}")
        }
    } catch (e: Exception) {
        // An error thrown by the save or the marking ends up here and is only logged.
        Log.w("CameraConfigViewModel", "Firebase sync falhou (background): ${e.message}")
    }
}
