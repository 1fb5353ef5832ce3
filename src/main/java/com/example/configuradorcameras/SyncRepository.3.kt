package com.example.configuradorcameras

import android.content.Context
import android.util.Log
import com.example.configuradorcameras.dao.InstallationDao
import com.example.configuradorcameras.dao.InstallationPointDao
import com.example.configuradorcameras.dao.ProjectDao
import com.example.configuradorcameras.models.PendingSyncRecord
import com.example.configuradorcameras.models.ProjectWithPoints
import com.example.configuradorcameras.models.SyncState
import com.example.configuradorcameras.models.SyncStatus
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json

class SyncRepository(
    private val projectDao: ProjectDao,
    private val deviceDao: DeviceDao,
    private val pmocDao: PmocDao,
    private val structuredDataDao: StructuredDataDao,
    private val customFieldDao: CustomFieldDao,
    private val photoDao: PhotoDao,
    private val installationDao: InstallationDao,
    private val installationDraftDao: InstallationDraftDao,
    private val logRecordDao: LogRecordDao,
    private val cameraCatalogDao: CameraCatalogDao,
    private val kitDao: KitDao,
    private val occurrenceDao: OccurrenceDao,
    private val cameraConfigDao: CameraCatalogDao,
    private val userDao: UserDao,
    private val firebaseDownload: FirebaseDownloadRepository,
    private val installationPointDao: InstallationPointDao,
    private val value: Context,
    private val offlineMapRepository: OfflineMapRepository = OfflineMapRepository(),
) {

    companion object

    private val firebaseUpload = FirebaseUploadRepository(value)

    private val imageRepository = ImageRepository(value)

    private val firestore = FirebaseFirestore.getInstance()

    private val storage = FirebaseStorage.getInstance()

    private val json = Json { ignoreUnknownKeys = true }

    private val _syncState = MutableStateFlow(SyncState.IDLE)

    private val _syncStatus = MutableStateFlow(SyncStatus())

    val syncStatus: Flow<SyncStatus> = _syncStatus

    // Downloads a project with its points, stores them locally and starts the offline map cache.
    suspend fun downloadProjectWithPoints(projectId: String): Result<ProjectWithPoints> {
        // Offline check runs before any state change, so a missing connection leaves the sync
        // state and status untouched and returns a failure without touching the database.
        if (!isOnline()) return Result.failure(Exception("Sem conexão com internet"))
        return try {
            _syncState.value = SyncState.DOWNLOADING_POINTS
            _syncStatus.value = _syncStatus.value.copy(
                isSyncing = true,
                message = "Baixando pontos do projeto..."
            )

            val result = firebaseDownload.fetchProjectWithPoints(projectId)
            // Nothing is written locally unless the fetch succeeded.
            if (result.isSuccess) {
                val projectWithPoints = result.getOrThrow()
                // Project is stored before its points.
                projectDao.insert(projectWithPoints.project)
                installationPointDao.insertAll(projectWithPoints.points)
                // A project with no points skips the map cache call; a map cache failure is only
                // logged and reported in the message, never failing the download, because project
                // and points are already stored.
                val offlineCacheMessage = if (projectWithPoints.points.isEmpty()) {
                    "Projeto sem pontos; cache de mapa não foi necessário."
                } else {
                    offlineMapRepository.ensureProjectOfflineCaches(
                        projectId = projectWithPoints.project.id,
                        projectName = projectWithPoints.project.name,
                        points = projectWithPoints.points
                    ).fold(
                        onSuccess = { offline ->
                            "Cache offline do entorno dos pontos (Google Híbrido + OSM) iniciado."
                        },
                        onFailure = { error ->
                            Log.w(
                                "SyncRepository",
                                "Projeto salvo, mas o cache offline de mapa falhou.",
                                error
                            )
                            "Projeto salvo, mas o cache de mapa não iniciou."
                        }
                    )
                }
                // Message example: 12 points with cache started gives "Projeto baixado com 12
                // pontos. Cache offline ... iniciado."
                _syncStatus.value = _syncStatus.value.copy(
                    message = "Projeto baixado com ${projectWithPoints.points.size} pontos. $offlineCacheMessage",
                    lastSyncTime = System.currentTimeMillis()
                )
                Log.d("SyncRepository", "Projeto e pontos salvos no cache: ${projectWithPoints.points.size} pontos")

            }
            // Reached on both success and a failed fetch result, so a failed Result is returned
            // with state IDLE rather than ERROR; only thrown exceptions set ERROR.
            _syncState.value = SyncState.IDLE
            _syncStatus.value = _syncStatus.value.copy(isSyncing = false)
            result
        } catch (e: Exception) {
            _syncState.value = SyncState.ERROR
            _syncStatus.value = _syncStatus.value.copy(isSyncing = false, error = e.message)
            Log.e("SyncRepository", "Erro ao baixar projeto com pontos", e)
            Result.failure(e)
        }
    }

    // Collects pending installations and unsynced occurrences of the given projects, newest first.
    suspend fun getPendingSyncRecords(projectIds: Set<String>): List<PendingSyncRecord> {
        // Empty filter means no records, avoiding DAO queries entirely.
        if (projectIds.isEmpty()) return emptyList()

        val installations = installationDao.getPendingSync()
            .filter { installation -> installation.projectId in projectIds }
        val occurrences = occurrenceDao.getUnsyncedOccurrences()
            .filter { occurrence -> occurrence.projectCode in projectIds }
        // Returns early before loading project names and points when nothing is pending for the
        // given projects.
        if (installations.isEmpty() && occurrences.isEmpty()) return emptyList()

        // Only active projects are mapped; records of other projects fall back to showing their
        // raw id as the name.
        val projectNamesById = projectDao.getAllActive().associate { it.id to it.name }
        val installationRecords = installations.map { installation ->
            val point = installationPointDao.getById(installation.pointId)
            PendingSyncRecord(
                installationId = installation.id,
                projectId = installation.projectId,
                projectName = projectNamesById[installation.projectId] ?: installation.projectId,
                pointCode = point?.code ?: installation.pointId,
                pointName = point?.name ?: installation.osd1.ifBlank { "Sem ponto" },
                cameraCode = installation.cameraCode,
                serviceType = installation.serviceType,
                syncStatus = installation.syncStatus,
                timestamp = installation.timestamp
            )
        }
        val occurrenceRecords = occurrences.map { occurrence ->
            PendingSyncRecord(
                installationId = "occurrence_${occurrence.id}",
                projectId = occurrence.projectCode,
                projectName = projectNamesById[occurrence.projectCode] ?: occurrence.projectCode,
                pointCode = occurrence.pointCode,
                pointName = "${occurrence.pointName.ifBlank { "Sem ponto" }} / ${occurrence.name}",
                cameraCode = occurrence.cameraIp.ifBlank { "sem_camera" },
                serviceType = "occurrence",
                syncStatus = if (occurrence.syncedToFirebase) "synced" else "pending",
                timestamp = occurrence.createdAt
            )
        }

        // Installations and occurrences are merged and sorted newest first by timestamp; ties keep
        // installations ahead because the sort is stable.
        return (installationRecords + occurrenceRecords).sortedByDescending { it.timestamp }
    }

}
