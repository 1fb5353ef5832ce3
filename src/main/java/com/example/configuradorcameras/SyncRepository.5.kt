package com.example.configuradorcameras

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import com.example.configuradorcameras.dao.InstallationDao
import com.example.configuradorcameras.dao.InstallationPointDao
import com.example.configuradorcameras.dao.ResearcherDao
import com.example.configuradorcameras.models.SyncState
import com.example.configuradorcameras.models.SyncStatus
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow

class SyncRepository(
    private val context: Context,
    private val firebaseRepository: FirebaseRepository,
    private val installationPointDao: InstallationPointDao,
    private val researcherDao: ResearcherDao,
    private val installationDao: InstallationDao,
    private val occurrenceDao: OccurrenceDao,
    private val cameraTransferDao: CameraTransferDao
) {
    companion object {
        private const val TAG = "SyncRepository"
    }
    
    // Estado de sincronização
    private val _syncStatus = MutableStateFlow(SyncStatus())
    private val _syncState = MutableStateFlow(SyncState.IDLE)
    
    // ============================================================================
    // UPLOAD - SQLite para Firebase
    // ============================================================================

    /**
     * Envia instalações e ocorrências pendentes para o Firebase.
     */
    suspend fun uploadPendingInstallations(): Result<Int> {
        // Checked before any state change, so offline calls leave syncState and syncStatus
        // untouched.
        if (!isOnline()) {
            return Result.failure(Exception("Sem conexão com internet"))
        }

        var successCount = 0
        var errorCount = 0

        try {
            _syncState.value = SyncState.UPLOADING_INSTALLATIONS
            val pendingInstallations = installationDao.getPendingSync()
            val unsyncedOccurrences = occurrenceDao.getUnsyncedOccurrences()
            val totalCount = pendingInstallations.size + unsyncedOccurrences.size

            // With nothing pending, returns success(0) without setting isSyncing, so the state
            // stays at UPLOADING_INSTALLATIONS rather than COMPLETED.
            if (totalCount == 0) {
                _syncStatus.value = _syncStatus.value.copy(
                    pendingUploads = 0,
                    message = "Nenhum registro pendente"
                )
                return Result.success(0)
            }

            _syncStatus.value = _syncStatus.value.copy(
                pendingUploads = totalCount,
                isSyncing = true,
                message = "Enviando $totalCount registro(s) pendente(s)..."
            )

            pendingInstallations.forEachIndexed { index, installation ->
                try {
                    _syncStatus.value = _syncStatus.value.copy(
                        message = "Enviando instalação ${index + 1}/${pendingInstallations.size}..."
                    )

                    val point = installationPointDao.getById(installation.pointId)
                    // Falls back to the raw pointId when the point row is missing locally, so
                    // pointCode is never null.
                    val pointCode = point?.code ?: installation.pointId
                    val pointName = point?.name
                    val researcherName = researcherDao.getById(installation.researcherId)?.name
                    val projectCode = installation.projectId

                    val photoUrls = mutableListOf<String>()
                    val photoStoragePaths = mutableListOf<String>()
                    installation.localPhotosPaths.forEach { photoPath ->
                        if (photoPath.isBlank()) return@forEach
                        val photoFile = File(photoPath)
                        if (!photoFile.exists()) return@forEach

                        _syncState.value = SyncState.UPLOADING_PHOTOS
                        val uploadResult = firebaseRepository.uploadCameraPhotoDetailed(
                            file = photoFile,
                            cameraCode = installation.cameraIp,
                            osd1 = installation.osd1,
                            osd2 = installation.osd2,
                            metadata = PhotoMetadata(
                                latitude = installation.latitude,
                                longitude = installation.longitude,
                                azimuth = installation.azimuth,
                                timestamp = installation.timestamp
                            ),
                            projectCode = projectCode,
                            pointCode = pointCode,
                            pointName = pointName,
                            source = "installation_record"
                        )
                        // A failed photo upload is dropped silently here; the installation is
                        // still saved with fewer photos and nothing records the loss, unlike the
                        // occurrence loop which counts photosFailed.
                        uploadResult.getOrNull()?.let { uploaded ->
                            photoUrls += uploaded.downloadUrl
                            photoStoragePaths += uploaded.storagePath
                        }
                    }

                    _syncState.value = SyncState.UPLOADING_INSTALLATIONS
                    val installationData = mapOf(
                        "id" to installation.id,
                        "pointId" to installation.pointId,
                        "projectId" to installation.projectId,
                        "projectCode" to projectCode,
                        "pointCode" to pointCode,
                        "pointName" to pointName,
                        "researcherId" to installation.researcherId,
                        "researcherName" to researcherName,
                        "cameraIp" to installation.cameraIp,
                        "osd1" to installation.osd1,
                        "osd2" to installation.osd2,
                        "numero_camera" to installation.cameraCode,
                        "cameraCode" to installation.cameraCode,
                        "batteryCode" to installation.batteryCode,
                        "serviceType" to installation.serviceType,
                        "latitude" to installation.latitude,
                        "longitude" to installation.longitude,
                        "azimuth" to installation.azimuth,
                        "photoUrls" to photoUrls,
                        "photoStoragePaths" to photoStoragePaths,
                        "imagem_ponto_url" to (photoStoragePaths.getOrNull(0) ?: photoUrls.getOrNull(0)),
                        "imagem_print_url" to (
                            photoStoragePaths.getOrNull(1)
                                ?: photoStoragePaths.getOrNull(0)
                                ?: photoUrls.getOrNull(1)
                                ?: photoUrls.getOrNull(0)
                            ),
                        "timestamp" to installation.timestamp,
                        "syncedAt" to System.currentTimeMillis(),
                        "notes" to installation.notes
                    )

                    val saveResult = firebaseRepository.saveCameraInstallation(installationData)
                    if (saveResult.isSuccess) {
                        // The installation is marked synced and its point completed only after the
                        // document save succeeds; photo upload failures alone never block this.
                        installationDao.updateSyncStatus(
                            id = installation.id,
                            status = "synced",
                            time = System.currentTimeMillis()
                        )
                        installationPointDao.updateStatus(
                            id = installation.pointId,
                            status = "completed",
                            updatedAt = System.currentTimeMillis()
                        )
                        successCount++
                    } else {
                        // A failed save sets sync time to 0 and status "error"; whether
                        // getPendingSync returns error rows again depends on that query.
                        errorCount++
                        installationDao.updateSyncStatus(installation.id, "error", 0)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Erro ao sincronizar instalacao: ${installation.id}", e)
                    // Each record is caught on its own so one failure only increments errorCount
                    // and the loop continues with the rest.
                    installationDao.updateSyncStatus(installation.id, "error", 0)
                    errorCount++
                }
            }

            unsyncedOccurrences.forEachIndexed { index, occurrence ->
                try {
                    _syncStatus.value = _syncStatus.value.copy(
                        message = "Enviando ocorrência ${pendingInstallations.size + index + 1}/$totalCount..."
                    )

                    val photoUrls = mutableListOf<String>()
                    var photosFailed = 0
                    val photoPaths = parseOccurrencePhotoPaths(occurrence.photosPaths)
                    photoPaths.forEach { photoPath ->
                        if (photoPath.isBlank()) return@forEach
                        val photoFile = File(photoPath)
                        // A missing file counts as a failed photo and is reported in photosFailed,
                        // whereas blank paths are skipped without counting.
                        if (!photoFile.exists()) {
                            photosFailed++
                            return@forEach
                        }

                        _syncState.value = SyncState.UPLOADING_PHOTOS
                        val uploadResult = firebaseRepository.uploadCameraPhoto(
                            file = photoFile,
                            cameraCode = occurrence.cameraIp,
                            osd1 = occurrence.pointName,
                            osd2 = occurrence.name,
                            metadata = PhotoMetadata(
                                latitude = occurrence.latitude,
                                longitude = occurrence.longitude,
                                azimuth = occurrence.azimuth,
                                timestamp = occurrence.createdAt
                            ),
                            projectCode = occurrence.projectCode,
                            pointCode = occurrence.pointCode,
                            pointName = occurrence.pointName,
                            source = "occurrence_report"
                        )
                        if (uploadResult.isSuccess) {
                            uploadResult.getOrNull()?.let { uploadedUrl ->
                                photoUrls += uploadedUrl
                            }
                        } else {
                            photosFailed++
                        }
                    }

                    _syncState.value = SyncState.UPLOADING_INSTALLATIONS
                    val occurrenceData = hashMapOf(
                        "id" to "occurrence_${occurrence.id}",
                        "name" to occurrence.name,
                        "description" to occurrence.description,
                        "projectCode" to occurrence.projectCode,
                        "pointCode" to occurrence.pointCode,
                        "pointName" to occurrence.pointName,
                        "cameraIp" to occurrence.cameraIp,
                        "photoUrls" to photoUrls,
                        "photosCount" to photoUrls.size,
                        "photosRequested" to photoPaths.size,
                        "photosFailed" to photosFailed,
                        "latitude" to occurrence.latitude,
                        "longitude" to occurrence.longitude,
                        "azimuth" to occurrence.azimuth,
                        "createdAt" to occurrence.createdAt
                    )
                    val saveResult = firebaseRepository.saveOccurrence(occurrenceData)

                    if (saveResult.isSuccess) {
                        // Local photo files are deleted only after the occurrence document is
                        // saved, so a failed save leaves them on disk for the next attempt; delete
                        // failures are ignored so one bad file cannot stop the count.
                        occurrenceDao.markAsSynced(occurrence.id, System.currentTimeMillis())
                        // Apaga os arquivos locais das fotos da ocorrência sincronizada
                        photoPaths.forEach { photoPath ->
                            runCatching { File(photoPath).delete() }
                        }
                        successCount++
                    } else {
                        // Unlike installations, a failed occurrence is not marked as error, so it
                        // stays unsynced and is picked up again by getUnsyncedOccurrences on the
                        // next run.
                        errorCount++
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Erro ao sincronizar ocorrência: ${occurrence.id}", e)
                    errorCount++
                }
            }

            _syncState.value = SyncState.COMPLETED
            // Recounted from the database rather than derived from errorCount, so records added
            // during the run are included.
            val pendingCount = totalPendingUploadsCount()
            _syncStatus.value = _syncStatus.value.copy(
                lastSyncTime = System.currentTimeMillis(),
                pendingUploads = pendingCount,
                isSyncing = false,
                message = "$successCount registro(s) sincronizado(s)${if (errorCount > 0) ", $errorCount com erro" else ""}"
            )

            Log.d(TAG, "Sincronizacao completa: $successCount sucesso, $errorCount erros")
            // The result counts records saved, not photos uploaded; records with errors are
            // excluded.
            return Result.success(successCount)
        } catch (e: Exception) {
            // Only failures outside the per-record handlers reach here, such as the initial DAO
            // queries or the final pending count.
            _syncState.value = SyncState.ERROR
            _syncStatus.value = _syncStatus.value.copy(
                error = e.message,
                isSyncing = false
            )
            Log.e(TAG, "Erro ao sincronizar instalacoes", e)
            return Result.failure(e)
        }
    }

    fun isOnline(): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        
        // VALIDATED requires that the system confirmed real internet access, so a captive portal
        // or unverified Wi-Fi counts as offline.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
               capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

}

data class SyncResult(
    val projectsSynced: Int = 0,
    val pointsSynced: Int = 0,
    val researchersSynced: Int = 0,
    val camerasSynced: Int = 0,
    val transfersSynced: Int = 0,
    val errors: List<SyncError> = emptyList()
)

data class SyncError(
    val collection: String,
    val documentId: String?,
    val message: String
)
