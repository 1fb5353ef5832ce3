/*
 * Saves one camera installation to local storage, filling in defaults for blank inputs. It then
 * reports the outcome as a success or error message and refreshes the sync conference status in
 * either case.
 */
package com.example.configuradorcameras

import kotlinx.coroutines.flow.update

internal suspend fun SyncViewModel.runRegisterOfflineInstallation(
    cameraCode: String?,
    normalizedPointCode: String,
    batteryCode: String?,
    cameraIp: String,
    osd1: String,
    osd2: String,
    normalizedProjectId: String,
    normalizedResearcherId: String,
    serviceType: String,
    latitude: Double?,
    longitude: Double?,
    azimuth: Float?,
    notes: String?,
    pointName: String
) {
    // A null or blank camera code falls back to the point code, and a null or blank battery code
    // falls back to a fixed placeholder.
    val normalizedCameraCode = cameraCode?.trim()?.takeIf { it.isNotEmpty() } ?: normalizedPointCode
    val normalizedBatteryCode = batteryCode?.trim()?.takeIf { it.isNotEmpty() } ?: "SEM_BATERIA"
    val normalizedCameraIp = cameraIp.trim().ifBlank { "sem_camera" }
    // OSD1 falls back to the trimmed point name, then to the point code; for example, osd1 " "
    // with pointName "" gives the point code.
    val normalizedInstallationOsd1 = osd1.trim().ifBlank { pointName.trim().ifBlank { normalizedPointCode } }
    val normalizedInstallationOsd2 = osd2.trim()
    // Arguments are positional, so their order must match the repository's parameter order; the
    // tenth is passed as null.
    val saveResult = syncRepository.saveInstallationOffline(
        normalizedPointCode,
        normalizedProjectId,
        normalizedResearcherId,
        normalizedCameraIp,
        normalizedInstallationOsd1,
        normalizedInstallationOsd2,
        normalizedCameraCode,
        normalizedBatteryCode,
        serviceType,
        null,
        latitude,
        longitude,
        azimuth,
        notes
    )

    // Only one of the two branches runs for a given result, and neither clears the other message
    // field, so an earlier message may remain alongside the new one.
    if (saveResult.isSuccess) {
        _uiState.update {
            it.copy(
                successMessage = "Instalação do ponto $normalizedPointCode salva offline."
            )
        }
        refreshSyncConferenceStatus()
    }

    val error = saveResult.exceptionOrNull()
    if (error != null) {
        _uiState.update {
            it.copy(
                errorMessage = "Falha ao salvar instalação offline: ${error.message}"
            )
        }
        refreshSyncConferenceStatus()
    }
}
