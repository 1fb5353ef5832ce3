package com.example.configuradorcameras

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.example.configuradorcameras.dao.InstallationDao
import com.example.configuradorcameras.dao.InstallationPointDao
import com.example.configuradorcameras.dao.ProjectDao
import com.example.configuradorcameras.dao.ResearcherDao
import com.example.configuradorcameras.models.Installation
import com.example.configuradorcameras.models.InstallationPoint
import com.example.configuradorcameras.models.SyncStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.io.File
import java.util.UUID

class SyncRepository(
    private val context: Context,
    private val projectDao: ProjectDao,
    private val installationPointDao: InstallationPointDao,
    private val researcherDao: ResearcherDao,
    private val installationDao: InstallationDao
) {
    companion object {
        private const val TAG = "SyncRepository"
        private const val PREFS_NAME = "sync_prefs"
        private const val LAST_SYNC_KEY = "last_sync_time"
    }
    
    private val supabase = SupabaseClient
    private val storageHelper = StorageHelper(context)
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    
    private val _syncStatus = MutableStateFlow(SyncStatus())
    val syncStatus: Flow<SyncStatus> = _syncStatus.asStateFlow()
    
    /**
     * Faz a sincronização completa: baixa os dados e envia as instalações pendentes
     */
    suspend fun fullSync(projectId: String? = null): Result<String> {
        // Offline returns a failure before any step runs, and syncStatus is not updated.
        if (!isOnline()) {
            return Result.failure(Exception("Sem conexão com internet"))
        }
        
        try {
            val results = mutableListOf<String>()
            
            // With a project, researchers and that project's points are downloaded. Without one,
            // only the project list is downloaded. Uploads run in both cases.
            if (projectId != null) {
                // 1. Baixar pesquisadores
                val researchersResult = downloadResearchers()
                // A step that returns a failure adds nothing to the summary and does not stop the
                // later steps. Only thrown exceptions reach the catch below.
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
            // Zero uploads adds no entry, so a sync with nothing pending does not mention uploads.
            uploadResult.onSuccess { count ->
                if (count > 0) {
                    results.add("$count registros enviados")
                }
            }
            
            // With two successes this gives "3 pesquisadores, 12 pontos". If nothing succeeded,
            // the summary is empty and the message ends after the colon.
            val summary = results.joinToString(", ")
            _syncStatus.value = _syncStatus.value.copy(
                message = "Sincronização completa: $summary"
            )
            
            return Result.success(summary)
            
        } catch (e: Exception) {
            // Only the error is set, so the message from an earlier successful sync stays in the
            // status.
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
        cameraIp: String?,
        osd1: String?,
        osd2: String?,
        cameraCode: String?,
        batteryCode: String?,
        serviceType: String?,
        photoFile: File?,
        latitude: Double?,
        longitude: Double?,
        azimuth: Float?,
        notes: String?
    ): Result<Installation> {
        return try {
            // Each call makes a new random id, so saving the same point twice gives two separate
            // pending installations.
            val installationId = UUID.randomUUID().toString()
            
            // The photo list gets the absolute path only when the file exists on disk, so a
            // missing or null photo leaves it empty. The record starts as "pending" with 0L in the
            // field after the status.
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
            
            // Insert first so the pending count below includes this new installation.
            installationDao.insert(installation)
            
            // Atualizar status do ponto para "em andamento"
            installationPointDao.updateStatus(pointId, "in_progress", System.currentTimeMillis())
            
            // Atualizar contadores de syncStatus
            val pendingCount = totalPendingUploadsCount()
            // Only the pending count changes here, and the sync message and error are left as they
            // were.
            _syncStatus.value = _syncStatus.value.copy(pendingUploads = pendingCount)
            
            Log.d(TAG, "Instalação salva offline: $installationId")
            Result.success(installation)
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao salvar instalação offline", e)
            Result.failure(e)
        }
    }

    data class FilteredProjectPoints(
        val points: List<InstallationPoint>,
        val hasGrouping: Boolean,
        val accessFilterApplied: Boolean
    )
}
