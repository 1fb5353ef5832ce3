/*
 * Keeps the local database in step with Firebase. The download methods fetch researchers, their
 * grouping accesses, projects and project points through firebaseDownload and write them through
 * the DAOs. uploadPendingInstallations sends pending installations and unsynced occurrences, with
 * their photos, through firebaseRepository and marks them synced. Progress is published through
 * two state flows: syncState holds the current phase and syncStatus holds messages, counts and
 * errors; long operations set them on entry and reset them on exit. fullSync runs a download step
 * and then the upload, and getCachedPointsForResearcher narrows a project's cached points to what
 * a researcher's grouping accesses allow.
 */
package com.example.configuradorcameras

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log

import com.example.configuradorcameras.dao.InstallationDao
import com.example.configuradorcameras.dao.InstallationPointDao
import com.example.configuradorcameras.dao.ProjectDao
import com.example.configuradorcameras.dao.ResearcherDao
import com.example.configuradorcameras.dao.ResearcherGroupingAccessDao
import com.example.configuradorcameras.models.Installation
import com.example.configuradorcameras.models.InstallationPoint
import com.example.configuradorcameras.models.PendingSyncRecord
import com.example.configuradorcameras.models.Project
import com.example.configuradorcameras.models.ProjectWithPoints
import com.example.configuradorcameras.models.Researcher
import com.example.configuradorcameras.models.ResearcherGroupingAccess
import com.example.configuradorcameras.models.SyncState
import com.example.configuradorcameras.models.SyncStatus

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONArray
import java.io.File
import java.util.UUID

/**
 * Takes every DAO and both Firebase repositories as constructor dependencies. Its only mutable
 * state is the two flows below, so separate instances would publish separate statuses over the
 * same tables.
 */
class SyncRepository(
    private val context: Context,
    private val notificationDao: NotificationDao,
    private val occurrenceDao: OccurrenceDao,
    private val researcherDao: ResearcherDao,
    private val researcherGroupingAccessDao: ResearcherGroupingAccessDao,
    private val projectDao: ProjectDao,
    private val installationPointDao: InstallationPointDao,
    private val installationDao: InstallationDao,
    private val firebaseDownload: FirebaseDownloadRepository,
    private val firebaseRepository: FirebaseRepository
) {

    /**
     * Private writable source of syncStatus. Each update replaces the whole value through copy, so
     * any field not named in a copy keeps whatever the last operation left in it.
     */
    private val _syncStatus = MutableStateFlow(SyncStatus())
    val syncStatus: StateFlow<SyncStatus> = _syncStatus.asStateFlow()

    /**
     * Phase of the running operation; downloads and uploads move it through their phases and leave
     * it at IDLE, COMPLETED or ERROR.
     */
    private val _syncState = MutableStateFlow(SyncState.IDLE)
    val syncState: StateFlow<SyncState> = _syncState.asStateFlow()

    /**
     * The map repository gets the process-wide application context rather than whatever context
     * was passed to this class.
     */
    private val appContext: Context = context.applicationContext
    /**
     * Internal so other classes in the module reach this same instance; downloadProjectWithPoints
     * starts map caches through it and clearLocalDatabase clears them.
     */
    internal val offlineMapRepository: OfflineMapRepository = OfflineMapRepository(appContext)

    /**
     * Turns the stored photo path text into a list. It tries to read a JSON array first, and if
     * the parser throws, it splits a bracketed comma list by hand. Example: the JSON text
     * ["/a.jpg"," "] yields just /a.jpg, because entries are trimmed and empty ones dropped.
     */
    private fun parseOccurrencePhotoPaths(rawPaths: String): List<String> {
        // Blank text means the occurrence has no photos, and parsing is skipped.
        if (rawPaths.isBlank()) return emptyList()
        return try {
            val jsonArray = JSONArray(rawPaths)
            buildList {
                for (index in 0 until jsonArray.length()) {
                    val value = jsonArray.optString(index).trim()
                    if (value.isNotEmpty()) add(value)
                }
            }
        } catch (e: Exception) {
            // Fallback for text the JSON parser rejects: it strips one outer bracket pair, splits
            // on commas and removes surrounding spaces and double quotes from each part, so a path
            // containing a comma becomes two entries.
            rawPaths.removePrefix("[")
                .removeSuffix("]")
                .split(",")
                .map { it.trim().trim('"') }
                .filter { it.isNotEmpty() }
        }
    }

    /**
     * Adds installations the DAO reports as pending to occurrences it reports as unsynced. This is
     * the figure published as pendingUploads after saves, uploads and explicit counts.
     */
    private suspend fun totalPendingUploadsCount(): Int {
        val pendingInstallations = installationDao.getPendingSyncCount()
        val pendingOccurrences = occurrenceDao.getUnsyncedCount()
        return pendingInstallations + pendingOccurrences
    }

    /**
     * Replaces the cached grouping accesses of the given researchers with fresh Firebase data, one
     * call per researcher. An empty list clears every access. A researcher whose fetch fails keeps
     * the accesses already cached, so one network error does not remove that researcher's points.
     */
    private suspend fun syncResearcherGroupingAccesses(researchers: List<Researcher>) {
        if (researchers.isEmpty()) {
            researcherGroupingAccessDao.deleteAll()
            return
        }

        // O prune por pesquisador acontece apenas apos download remoto bem-sucedido.
        val researcherIds = researchers.map { it.id }
        researcherGroupingAccessDao.deleteResearchersNotIn(researcherIds)

        // Each successful fetch deletes that researcher's rows and then inserts the new ones, so
        // an empty remote list leaves the researcher with no accesses rather than stale ones.
        researchers.forEach { researcher ->
            val accessesResult = firebaseDownload.fetchResearcherGroupingAccesses(researcher.id)
            if (accessesResult.isSuccess) {
                val accesses = accessesResult.getOrNull().orEmpty()
                researcherGroupingAccessDao.deleteByResearcher(researcher.id)
                if (accesses.isNotEmpty()) {
                    researcherGroupingAccessDao.insertAll(accesses)
                }
            } else {
                Log.w(
                    TAG,
                    "Nao foi possivel atualizar acessos de agrupamento para pesquisador=${researcher.id}",
                    accessesResult.exceptionOrNull()
                )
            }
        }
    }

    /**
     * Trims each entry and drops blanks, and duplicates collapse in the set: [" P1 ", "P1", ""]
     * becomes {P1}.
     */
    private fun normalizeStringSet(values: List<String>): Set<String> =
        values
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toSet()

    /**
     * Builds a comparison token by uppercasing and keeping only A–Z and 0–9. Both " p-01 " and "P
     * 01" give P01, and null gives an empty string.
     */
    private fun normalizePointToken(raw: String?): String =
        raw?.trim()
            ?.uppercase()
            ?.replace(Regex("[^A-Z0-9]"), "")
            .orEmpty()

    /**
     * Lowercases and removes all whitespace, so "Projeto A" and "projetoa" compare equal; null
     * gives an empty string.
     */
    private fun normalizeForCompare(raw: String?): String =
        raw?.trim()
            ?.lowercase()
            ?.replace(Regex("\\s+"), "")
            .orEmpty()

    /**
     * Keeps only the digits and drops leading zeros: "PRJ-007" gives "7" and "0070" gives "70". A
     * value made only of zeros, or with no digits, gives an empty string.
     */
    private fun normalizeProjectDigits(raw: String?): String =
        raw?.filter { it.isDigit() }
            ?.trimStart('0')
            .orEmpty()

    /**
     * Decides whether an access record belongs to a project, trying looser rules in order: equal
     * normalized ids; a normalized name equal to the access name or id; equal digit sequences in
     * the two ids; and finally the access name containing the project id or name. Example: project
     * id "P-12" and access id "proj12" fail the first rules, but both reduce to the digits "12",
     * so they match.
     */
    private fun projectMatchesAccess(
        projectId: String,
        projectName: String?,
        access: ResearcherGroupingAccess
    ): Boolean {
        val projectIdNorm = normalizeForCompare(projectId)
        val projectNameNorm = normalizeForCompare(projectName)
        val accessProjectIdNorm = normalizeForCompare(access.projectId)
        val accessProjectNameNorm = normalizeForCompare(access.projectName)

        // An empty normalized id never matches, so two blank ids are not treated as equal.
        if (projectIdNorm.isNotEmpty() && projectIdNorm == accessProjectIdNorm) {
            return true
        }
        // Checked only when the project has a name; a null name normalizes to empty and skips this
        // rule.
        if (projectNameNorm.isNotEmpty() &&
            (projectNameNorm == accessProjectNameNorm || projectNameNorm == accessProjectIdNorm)
        ) {
            return true
        }

        val projectDigits = normalizeProjectDigits(projectId)
        val accessDigits = normalizeProjectDigits(access.projectId)
        // Both digit strings must be non-blank, so ids without digits, or made only of zeros,
        // never match through this rule.
        if (projectDigits.isNotBlank() && accessDigits.isNotBlank() && projectDigits == accessDigits) {
            return true
        }

        // Fallback: correspondencia parcial no nome do projeto do acesso.
        if (projectIdNorm.isNotEmpty() && accessProjectNameNorm.contains(projectIdNorm)) return true
        // Containment here is one-way: the access name must contain the project value. For
        // example, access name "Projeto Serra 2024" normalizes to "projetoserra2024", which
        // contains the project name "serra".
        if (projectNameNorm.isNotEmpty() && accessProjectNameNorm.contains(projectNameNorm)) return true

        return false
    }

    /**
     * True only when there is an active network whose capabilities include internet. That
     * capability alone does not show that a server has actually been reached.
     */
    fun isOnline(): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Baixa projetos do Firebase e salva no cache local
     */
    suspend fun downloadProjects(): Result<List<Project>> {
        // Checked before any state change, so an offline call leaves both flows untouched and
        // returns a failure.
        if (!isOnline()) {
            return Result.failure(Exception("Sem conexão com internet"))
        }
        
        return try {
            // Atualiza pesquisadores antes; uma falha aqui apenas é registrada
            val researchersResult = downloadResearchers()
            researchersResult.exceptionOrNull()?.let { researchersError ->
                Log.w(TAG, "Falha ao atualizar pesquisadores durante sincronização de projetos.", researchersError)
            }
            // downloadResearchers sets isSyncing back to false when it ends, so the project phase
            // raises it again here.
            _syncState.value = SyncState.DOWNLOADING_PROJECTS
            _syncStatus.value = _syncStatus.value.copy(
                isSyncing = true,
                syncMessage = "Baixando projetos..."
            )
            
            val result = firebaseDownload.fetchProjects()
            
            // Fetched projects are inserted into the cache. Unlike researchers, projects missing
            // from the remote list are not removed here.
            result.onSuccess { projects ->
                // Salvar no cache local
                projectDao.insertAll(projects)
                
                // Atualizar status
                _syncStatus.value = _syncStatus.value.copy(
                    lastProjectsDownloadTime = System.currentTimeMillis(),
                    syncMessage = "${projects.size} projetos baixados"
                )
                
                Log.d(TAG, "Projetos salvos no cache: ${projects.size}")
            }
            
            // Reached both on success and when the fetch returns a failure Result. A returned
            // failure therefore ends in IDLE with lastError unchanged; only a thrown exception
            // leads to ERROR.
            _syncState.value = SyncState.IDLE
            _syncStatus.value = _syncStatus.value.copy(
                isSyncing = false
            )
            
            result
        } catch (e: Exception) {
            _syncState.value = SyncState.ERROR
            _syncStatus.value = _syncStatus.value.copy(
                isSyncing = false,
                lastError = e.message
            )
            Log.e(TAG, "Erro ao baixar projetos", e)
            Result.failure(e)
        }
    }
    
    /**
     * Baixa pesquisadores do Firebase e salva no cache local
     */
    suspend fun downloadResearchers(): Result<List<Researcher>> {
        if (!isOnline()) {
            return Result.failure(Exception("Sem conexão com internet"))
        }
        
        return try {
            _syncStatus.value = _syncStatus.value.copy(
                isSyncing = true,
                syncMessage = "Baixando pesquisadores..."
            )
            
            val result = firebaseDownload.fetchResearchers()
            
            // An empty remote list is taken as final, and it wipes both the researchers and every
            // grouping access.
            result.onSuccess { researchers ->
                if (researchers.isEmpty()) {
                    researcherDao.deleteAll()
                    researcherGroupingAccessDao.deleteAll()
                } else {
                    // Remove pesquisadores que não estão mais na lista retornada pelo Firebase
                    val activeIds = researchers.map { it.id }
                    // Removing the ids that were not returned before inserting keeps the cached
                    // set of researchers equal to the remote list.
                    researcherDao.deleteNotIn(activeIds)
                    
                    // Salva a lista recebida no cache local
                    researcherDao.insertAll(researchers)
                    // Accesses are refreshed only after a successful, non-empty researcher
                    // download.
                    syncResearcherGroupingAccesses(researchers)
                }
                
                // Atualizar status
                _syncStatus.value = _syncStatus.value.copy(
                    syncMessage = "${researchers.size} pesquisadores baixados"
                )
                
                Log.d(TAG, "Pesquisadores salvos no cache: ${researchers.size}")
            }
            
            // As in downloadProjects, a failed fetch Result is returned as is, without setting
            // lastError.
            _syncStatus.value = _syncStatus.value.copy(
                isSyncing = false
            )
            
            result
        } catch (e: Exception) {
            _syncStatus.value = _syncStatus.value.copy(
                isSyncing = false,
                lastError = e.message
            )
            Log.e(TAG, "Erro ao baixar pesquisadores", e)
            Result.failure(e)
        }
    }

    // Downloads a project with its points, stores them locally and starts the offline map cache.
    suspend fun downloadProjectWithPoints(projectId: String): Result<ProjectWithPoints> {
        if (!isOnline()) return Result.failure(Exception("Sem conexão com internet"))
        return try {
            // This method writes the message and error fields, whereas downloadProjects and
            // downloadResearchers write syncMessage and lastError.
            _syncState.value = SyncState.DOWNLOADING_POINTS
            _syncStatus.value = _syncStatus.value.copy(
                isSyncing = true,
                message = "Baixando pontos do projeto..."
            )

            val result = firebaseDownload.fetchProjectWithPoints(projectId)
            if (result.isSuccess) {
                val projectWithPoints = result.getOrThrow()
                // The project and its points are stored before the map cache starts, so a map
                // failure still leaves the project data saved.
                projectDao.insert(projectWithPoints.project)
                installationPointDao.insertAll(projectWithPoints.points)
                // A project with no points skips the map cache call entirely. Otherwise the cache
                // result only changes the status text and never fails the download.
                val offlineCacheMessage = if (projectWithPoints.points.isEmpty()) {
                    "Projeto sem pontos; cache de mapa não foi necessário."
                } else {
                    offlineMapRepository.ensureProjectOfflineCaches(
                        projectId = projectWithPoints.project.id,
                        projectName = projectWithPoints.project.name,
                        points = projectWithPoints.points
                    ).fold(
                        onSuccess = {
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
                // lastSyncTime is set only here and at the end of an upload, not by the project or
                // researcher downloads.
                _syncStatus.value = _syncStatus.value.copy(
                    message = "Projeto baixado com ${projectWithPoints.points.size} pontos. $offlineCacheMessage",
                    lastSyncTime = System.currentTimeMillis()
                )
                Log.d("SyncRepository", "Projeto e pontos salvos no cache: ${projectWithPoints.points.size} pontos")

            }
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
        // An empty set returns at once, before any DAO call.
        if (projectIds.isEmpty()) return emptyList()

        // All pending rows are loaded and then filtered in memory. Installations match by
        // projectId and occurrences by projectCode, both against the same set.
        val installations = installationDao.getPendingSync()
            .filter { installation -> installation.projectId in projectIds }
        val occurrences = occurrenceDao.getUnsyncedOccurrences()
            .filter { occurrence -> occurrence.projectCode in projectIds }
        if (installations.isEmpty() && occurrences.isEmpty()) return emptyList()

        // Names come only from active projects; any project without one is shown by its id.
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
        // Occurrence rows get a prefixed id, the service type "occurrence" and a camera
        // placeholder, which keeps them distinct from installation rows in the merged list.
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

        // Both kinds are merged and sorted newest first by timestamp: an occurrence at 200 comes
        // before an installation at 150.
        return (installationRecords + occurrenceRecords).sortedByDescending { it.timestamp }
    }

    // Empties the local database tables, clears the offline map cache and reports the
    // outcome through the sync state and status flows.
    suspend fun clearLocalDatabase(): Result<Unit> {
        return try {
            // If any delete throws, the tables already cleared stay empty and the flows keep their
            // previous values.
            installationDao.deleteAll()
            installationPointDao.deleteAll()
            projectDao.deleteAll()
            researcherDao.deleteAll()
            researcherGroupingAccessDao.deleteAll()
            occurrenceDao.deleteAll()
            notificationDao.deleteAll()
            // A map cache failure is only logged; the method still returns success.
            offlineMapRepository.clearAllRegions().onFailure { error: Throwable ->
                Log.w(TAG, "Falha ao limpar cache offline de mapa.", error)
            }
            _syncState.value = SyncState.IDLE
            // Counters go to zero, hasError is false and the completion text is stored in
            // lastError.
            _syncStatus.value = _syncStatus.value.copy(
                pendingOperations = 0,
                pendingUploads = 0,
                hasError = false,
                lastError = "Banco local limpo."
            )
            Log.d(TAG, "Banco local limpo com sucesso")
            Result.success(Unit)
        } catch (error: Exception) {
            Log.e(TAG, "Erro ao limpar banco local", error)
            Result.failure(error)
        }
    }

    // ============================================================================
    // UPLOAD - SQLite para Firebase
    // ============================================================================

    /**
     * Envia instalações e ocorrências pendentes para o Firebase.
     */
    suspend fun uploadPendingInstallations(): Result<Int> {
        if (!isOnline()) {
            return Result.failure(Exception("Sem conexão com internet"))
        }

        // Counted per record across installations and occurrences; successCount is the value
        // returned.
        var successCount = 0
        var errorCount = 0

        try {
            _syncState.value = SyncState.UPLOADING_INSTALLATIONS
            // Both lists are read once at the start, so records added during the upload wait for
            // the next run.
            val pendingInstallations = installationDao.getPendingSync()
            val unsyncedOccurrences = occurrenceDao.getUnsyncedOccurrences()
            val totalCount = pendingInstallations.size + unsyncedOccurrences.size

            // Returns success with 0. syncState keeps the UPLOADING_INSTALLATIONS value set above,
            // and isSyncing is not changed.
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

            // Each installation runs in its own try, so one failure is counted and marked "error"
            // while the loop continues with the next.
            pendingInstallations.forEachIndexed { index, installation ->
                try {
                    _syncStatus.value = _syncStatus.value.copy(
                        message = "Enviando instalação ${index + 1}/${pendingInstallations.size}..."
                    )

                    // Names are taken from the cache. A missing point falls back to pointId as its
                    // code with a null name, and a missing researcher gives a null researcherName.
                    val point = installationPointDao.getById(installation.pointId)
                    val pointCode = point?.code ?: installation.pointId
                    val pointName = point?.name
                    val researcherName = researcherDao.getById(installation.researcherId)?.name
                    val projectCode = installation.projectId

                    val photoUrls = mutableListOf<String>()
                    val photoStoragePaths = mutableListOf<String>()
                    // Blank paths and missing files are skipped. A failed photo upload is dropped
                    // too, so the record is saved with whichever photos succeeded, possibly none.
                    installation.localPhotosPaths.forEach { photoPath ->
                        if (photoPath.isBlank()) return@forEach
                        val photoFile = File(photoPath)
                        if (!photoFile.exists()) return@forEach

                        // The phase switches to UPLOADING_PHOTOS for each photo and back to
                        // UPLOADING_INSTALLATIONS before the record is saved.
                        _syncState.value = SyncState.UPLOADING_PHOTOS
                        val uploadResult = firebaseRepository.uploadCameraPhotoDetailed(
                            photoFile = photoFile,
                            cameraIp = installation.cameraIp,
                            osd1 = installation.osd1,
                            osd2 = installation.osd2,
                            metadata = PhotoMetadata(
                                latitude = installation.latitude,
                                longitude = installation.longitude,
                                azimuth = installation.azimuth,
                                capturedAtMillis = installation.timestamp
                            ),
                            projectCode = projectCode,
                            pointCode = pointCode,
                            pointName = pointName,
                            captureType = "installation_record"
                        )
                        uploadResult.getOrNull()?.let { uploaded ->
                            photoUrls += uploaded.downloadUrl
                            photoStoragePaths += uploaded.storagePath
                        }
                    }

                    _syncState.value = SyncState.UPLOADING_INSTALLATIONS
                    // numero_camera and cameraCode carry the same value. imagem_ponto_url prefers
                    // the first storage path over the first URL. imagem_print_url tries the second
                    // storage path, then the first, then the second and first URLs. With one
                    // uploaded photo, both fields get that photo's storage path.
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

                    // On success the installation becomes "synced" and its point "completed". On a
                    // failed save, as in the catch below, the installation becomes "error" with
                    // timestamp 0.
                    val saveResult = firebaseRepository.saveCameraInstallation(installationData)
                    if (saveResult.isSuccess) {
                        installationDao.updateSyncStatus(
                            installationId = installation.id,
                            status = "synced",
                            timestamp = System.currentTimeMillis()
                        )
                        installationPointDao.updateStatus(
                            pointId = installation.pointId,
                            status = "completed",
                            timestamp = System.currentTimeMillis()
                        )
                        successCount++
                    } else {
                        errorCount++
                        installationDao.updateSyncStatus(installation.id, "error", 0)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Erro ao sincronizar instalacao: ${installation.id}", e)
                    installationDao.updateSyncStatus(installation.id, "error", 0)
                    errorCount++
                }
            }

            // Occurrences follow the installations, each in its own try. The progress count
            // continues from them: with 3 installations and 2 occurrences, the first occurrence
            // shows 4/5.
            unsyncedOccurrences.forEachIndexed { index, occurrence ->
                try {
                    _syncStatus.value = _syncStatus.value.copy(
                        message = "Enviando ocorrência ${pendingInstallations.size + index + 1}/$totalCount..."
                    )

                    // Unlike the installation loop, photosFailed counts both missing files and
                    // failed uploads, and it is sent with the record.
                    val photoUrls = mutableListOf<String>()
                    var photosFailed = 0
                    val photoPaths = parseOccurrencePhotoPaths(occurrence.photosPaths)
                    photoPaths.forEach { photoPath ->
                        if (photoPath.isBlank()) return@forEach
                        val photoFile = File(photoPath)
                        if (!photoFile.exists()) {
                            photosFailed++
                            return@forEach
                        }

                        _syncState.value = SyncState.UPLOADING_PHOTOS
                        // Uses uploadCameraPhoto, whose result value is stored directly as a URL,
                        // and passes the point name and the occurrence name in the osd fields.
                        val uploadResult = firebaseRepository.uploadCameraPhoto(
                            photoFile = photoFile,
                            cameraIp = occurrence.cameraIp,
                            osd1 = occurrence.pointName,
                            osd2 = occurrence.name,
                            metadata = PhotoMetadata(
                                latitude = occurrence.latitude,
                                longitude = occurrence.longitude,
                                azimuth = occurrence.azimuth,
                                capturedAtMillis = occurrence.createdAt
                            ),
                            projectCode = occurrence.projectCode,
                            pointCode = occurrence.pointCode,
                            pointName = occurrence.pointName,
                            captureType = "occurrence_report"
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
                    // The three photo counts let the saved record show how many of the parsed
                    // paths were requested, uploaded and not uploaded.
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
                        // Local photo files are deleted only after a successful save, and
                        // runCatching ignores any delete error.
                        occurrenceDao.markAsSynced(occurrence.id, System.currentTimeMillis())
                        // Apaga os arquivos locais das fotos da ocorrência sincronizada
                        photoPaths.forEach { photoPath ->
                            runCatching { File(photoPath).delete() }
                        }
                        successCount++
                    } else {
                        // A failed save leaves the occurrence unsynced with its photos in place,
                        // so the next upload picks it up again.
                        errorCount++
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Erro ao sincronizar ocorrência: ${occurrence.id}", e)
                    errorCount++
                }
            }

            // COMPLETED is set even when some records failed. The message then adds the error
            // count, e.g. "4 registro(s) sincronizado(s), 1 com erro".
            _syncState.value = SyncState.COMPLETED
            // Recounted from the DAOs after both loops, so it reflects what the tables now report
            // as pending rather than the loop counters.
            val pendingCount = totalPendingUploadsCount()
            _syncStatus.value = _syncStatus.value.copy(
                lastSyncTime = System.currentTimeMillis(),
                pendingUploads = pendingCount,
                isSyncing = false,
                message = "$successCount registro(s) sincronizado(s)${if (errorCount > 0) ", $errorCount com erro" else ""}"
            )

            Log.d(TAG, "Sincronizacao completa: $successCount sucesso, $errorCount erros")
            return Result.success(successCount)
        } catch (e: Exception) {
            _syncState.value = SyncState.ERROR
            _syncStatus.value = _syncStatus.value.copy(
                error = e.message,
                isSyncing = false
            )
            Log.e(TAG, "Erro ao sincronizar instalacoes", e)
            return Result.failure(e)
        }
    }

    /**
     * Result of getCachedPointsForResearcher: the visible points, whether any point of the project
     * has a grouping, and whether a researcher permission filter was applied.
     */
    data class FilteredProjectPoints(
        val points: List<InstallationPoint>,
        val hasGroupingInProject: Boolean,
        val hasAssignedPermissionInProject: Boolean,
    )

    /**
     * These cache readers never check connectivity or contact Firebase.
     */
    suspend fun getCachedProjects(): List<Project> = projectDao.getAllActive()

    suspend fun getCachedResearchers(): List<Researcher> = researcherDao.getAllActive()

    suspend fun getCachedPoints(projectId: String): List<InstallationPoint> =
        installationPointDao.getByProject(projectId)

    /**
     * Returns all points unless the project has groupings and a researcherId is given. In that
     * case the researcher's active view accesses are scoped to this project with
     * projectMatchesAccess and merged into sets of ids, codes, their tokens and grouping ids, and
     * each point is tested against those sets. When no access matches, the list is empty and both
     * flags are true.
     */
    suspend fun getCachedPointsForResearcher(
        projectId: String,
        researcherId: String,
    ): FilteredProjectPoints {
        val allPoints = installationPointDao.getByProject(projectId)
        val projectName = projectDao.getById(projectId)?.name
        /**
         * A project counts as grouped if any single point has a non-blank groupingId.
         */
        val hasGroupingInProject = allPoints.any { !it.groupingId.isNullOrBlank() }

        // Without groupings or a researcher, every point of the project is visible
        if (!hasGroupingInProject || researcherId.isBlank()) {
            return FilteredProjectPoints(
                points = allPoints,
                hasGroupingInProject = hasGroupingInProject,
                hasAssignedPermissionInProject = false,
            )
        }

        /**
         * Accesses are loaded for every project and narrowed in memory; the full count is logged
         * when none match.
         */
        val allResearcherAccesses = researcherGroupingAccessDao.getAllActiveViewAccessesByResearcher(researcherId)
        val scopedAccesses = allResearcherAccesses.filter { access ->
            projectMatchesAccess(projectId, projectName, access)
        }
        if (scopedAccesses.isEmpty()) {
            Log.w(
                "SyncRepository",
                "Sem acessos compat\u00edveis para pesquisador=$researcherId projeto=$projectId/$projectName. Acessos do pesquisador=${allResearcherAccesses.size}",
            )
            return FilteredProjectPoints(
                points = emptyList(),
                hasGroupingInProject = true,
                hasAssignedPermissionInProject = true,
            )
        }

        /**
         * The raw sets serve exact matches, and the token sets serve matches that ignore case and
         * punctuation.
         */
        val allowedPointIds = mutableSetOf<String>()
        val allowedPointCodes = mutableSetOf<String>()
        val allowedPointIdTokens = mutableSetOf<String>()
        val allowedPointCodeTokens = mutableSetOf<String>()
        val allowedGroupingIds = mutableSetOf<String>()
        for (access in scopedAccesses) {
            val pointIds = normalizeStringSet(access.allowedPointIds)
            val pointCodes = normalizeStringSet(access.allowedPointCodes)
            // An access with a blank groupingId still contributes its point ids and codes.
            val groupingId = access.groupingId.trim()
            if (groupingId.isNotEmpty()) allowedGroupingIds.add(groupingId)
            if (pointIds.isNotEmpty()) {
                allowedPointIds.addAll(pointIds)
                allowedPointIdTokens.addAll(pointIds.map { normalizePointToken(it) })
            }
            if (pointCodes.isNotEmpty()) {
                allowedPointCodes.addAll(pointCodes)
                allowedPointCodeTokens.addAll(pointCodes.map { normalizePointToken(it) })
            }
        }

        // A point is kept when it is allowed directly (by id or code) or through its grouping
        val filteredPoints = allPoints.filter { point ->
            val pointId = point.id.trim()
            // Example: an allowed code "p-01" gives the token P01, so a point coded "P01" is kept
            // even though the raw strings differ.
            val pointCode = point.code.trim()
            val pointIdToken = normalizePointToken(pointId)
            val pointCodeToken = normalizePointToken(pointCode)
            val pointGroupingId = point.groupingId?.trim().orEmpty()
            val allowedByPoint =
                pointId in allowedPointIds ||
                    pointCode in allowedPointCodes ||
                    pointIdToken in allowedPointIdTokens ||
                    pointCodeToken in allowedPointCodeTokens
            // A point without a groupingId can be kept only through its id or code.
            val allowedByGrouping = pointGroupingId.isNotEmpty() && pointGroupingId in allowedGroupingIds
            allowedByPoint || allowedByGrouping
        }

        Log.d(
            "SyncRepository",
            "Filtro de pontos por pesquisador aplicado. pesquisador=$researcherId projeto=$projectId " +
                "agrupamentosPermitidos=${allowedGroupingIds.size} pontosPermitidosIds=${allowedPointIds.size} " +
                "pontosPermitidosCodigos=${allowedPointCodes.size} resultado=${filteredPoints.size}/${allPoints.size}",
        )

        return FilteredProjectPoints(
            points = filteredPoints,
            hasGroupingInProject = true,
            hasAssignedPermissionInProject = true,
        )
    }

    suspend fun getProjectOfflineMapCacheStatuses(
        projectIds: Set<String>,
    ): Map<String, ProjectOfflineMapCacheStatus> {
        // Delegates directly to the offline map repository, which returns one status per requested
        // project id.
        return offlineMapRepository.getProjectCacheStatuses(projectIds)
    }

    suspend fun getPendingUploadsCount(): Int {
        // The count is also published in syncStatus, so its observers never keep an older value.
        return totalPendingUploadsCount().also { count ->
            _syncStatus.value = _syncStatus.value.copy(pendingUploads = count)
        }
    }

    /**
     * Faz a sincronização completa: baixa os dados e envia as instalações pendentes
     */
    suspend fun fullSync(projectId: String? = null): Result<String> {
        if (!isOnline()) {
            return Result.failure(Exception("Sem conexão com internet"))
        }
        
        try {
            // With a projectId, researchers and that project's points are refreshed; without one,
            // the project list is downloaded, which refreshes researchers first. The upload runs
            // in both cases. The summary lists only steps that succeeded, e.g. "12 pesquisadores,
            // 40 pontos, 3 registros enviados". Failed steps are left out, and the result is still
            // success.
            val results = mutableListOf<String>()
            
            if (projectId != null) {
                // 1. Baixar pesquisadores
                val researchersResult = downloadResearchers()
                researchersResult.onSuccess { researchers ->
                    results.add("${researchers.size} pesquisadores")
                }
                
                // 2. Baixar pontos do projeto atual
                val pointsResult = downloadProjectWithPoints(projectId)
                pointsResult.onSuccess { data ->
                    results.add("${data.points.size} pontos")
                }
            } else {
                // Sem projeto selecionado: baixar apenas os projetos
                val projectsResult = downloadProjects()
                projectsResult.onSuccess { projects ->
                    results.add("${projects.size} projetos")
                }
            }
            
            // 3. Enviar instalações pendentes
            val uploadResult = uploadPendingInstallations()
            uploadResult.onSuccess { count ->
                if (count > 0) {
                    results.add("$count registros enviados")
                }
            }
            
            // If every step failed, the summary is empty and the message holds only its prefix.
            val summary = results.joinToString(", ")
            _syncStatus.value = _syncStatus.value.copy(
                message = "Sincronização completa: $summary"
            )
            
            return Result.success(summary)
            
        } catch (e: Exception) {
            _syncStatus.value = _syncStatus.value.copy(
                error = e.message
            )
            return Result.failure(e)
        }
    }

    /**
     * Salva uma instalação offline para upload posterior
     */
    suspend fun saveInstallationOffline(
        pointId: String,
        projectId: String,
        researcherId: String,
        cameraIp: String,
        osd1: String,
        osd2: String,
        cameraCode: String,
        batteryCode: String,
        serviceType: String,
        photoFile: File?,
        latitude: Double?,
        longitude: Double?,
        azimuth: Float?,
        notes: String?
    ): Result<Installation> {
        return try {
            // A random UUID identifies the record locally and is also the id sent when it is
            // uploaded.
            val installationId = UUID.randomUUID().toString()
            
            // Positional arguments must follow the constructor order of Installation. The first
            // list is empty, and the second holds the photo's absolute path only when the file
            // exists. The status starts as "pending", with 0 as the sync time and the current time
            // as the timestamp.
            val installation = Installation(
                installationId,
                pointId,
                projectId,
                researcherId,
                cameraIp,
                osd1,
                osd2,
                cameraCode,
                batteryCode,
                serviceType,
                latitude,
                longitude,
                azimuth,
                emptyList(),
                photoFile?.takeIf { it.exists() }?.let { listOf(it.absolutePath) } ?: emptyList(),
                "pending",
                0L,
                System.currentTimeMillis(),
                notes
            )
            
            // The row is inserted before the point is marked "in_progress", so an insert failure
            // leaves the point unchanged.
            installationDao.insert(installation)
            
            // Atualizar status do ponto para "em andamento"
            installationPointDao.updateStatus(pointId, "in_progress", System.currentTimeMillis())
            
            // Atualizar contadores de syncStatus
            val pendingCount = totalPendingUploadsCount()
            _syncStatus.value = _syncStatus.value.copy(pendingUploads = pendingCount)
            
            Log.d(TAG, "Instalação salva offline: $installationId")
            Result.success(installation)
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao salvar instalação offline", e)
            Result.failure(e)
        }
    }

    companion object {
        /**
         * Log tag used by most calls in this class; a few calls pass the same text as a literal.
         */
        private const val TAG = "SyncRepository"
    }
}

/**
 * Counts of synced items per collection plus the collected errors; every field defaults to zero or
 * an empty list.
 */
data class SyncResult(
    val projectsSynced: Int = 0,
    val pointsSynced: Int = 0,
    val researchersSynced: Int = 0,
    val camerasSynced: Int = 0,
    val transfersSynced: Int = 0,
    val errors: List<SyncError> = emptyList()
)

/**
 * One failed document: its collection, its id when known or null otherwise, and the error message.
 */
data class SyncError(
    val collection: String,
    val documentId: String?,
    val message: String
)
