package com.example.configuradorcameras

import android.content.Context
import android.util.Log
import com.example.configuradorcameras.dao.ProjectDao
import com.example.configuradorcameras.dao.ResearcherDao
import com.example.configuradorcameras.dao.ResearcherGroupingAccessDao
import com.example.configuradorcameras.models.Project
import com.example.configuradorcameras.models.Researcher
import com.example.configuradorcameras.models.SyncState
import com.example.configuradorcameras.models.SyncStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SyncRepository(
    private val context: Context,
    private val projectDao: ProjectDao,
    private val researcherDao: ResearcherDao,
    private val researcherGroupingAccessDao: ResearcherGroupingAccessDao
) {
    
    private val firebaseDownload = FirebaseDownloadRepository()
    
    // Estados observáveis
    private val _syncState = MutableStateFlow(SyncState.IDLE)
    /**
     * These are read-only views, so state changes happen only inside this class.
     */
    val syncState: StateFlow<SyncState> = _syncState.asStateFlow()
    
    private val _syncStatus = MutableStateFlow(SyncStatus())
    val syncStatus: StateFlow<SyncStatus> = _syncStatus.asStateFlow()
    
    /**
     * Baixa projetos do Firebase e salva no cache local
     */
    suspend fun downloadProjects(): Result<List<Project>> {
        // When offline, the call returns before any state or status changes, so observers see
        // nothing.
        if (!isOnline()) {
            return Result.failure(Exception("Sem conexão com internet"))
        }
        
        return try {
            // Atualiza pesquisadores antes; uma falha aqui apenas é registrada
            val researchersResult = downloadResearchers()
            // A failed researcher download is only logged and never stops the project download.
            researchersResult.exceptionOrNull()?.let { researchersError ->
                Log.w(TAG, "Falha ao atualizar pesquisadores durante sincronização de projetos.", researchersError)
            }
            _syncState.value = SyncState.DOWNLOADING_PROJECTS
            _syncStatus.value = _syncStatus.value.copy(
                isSyncing = true,
                syncMessage = "Baixando projetos..."
            )
            
            val result = firebaseDownload.fetchProjects()
            
            // A failed fetch skips the cache write and is returned unchanged. The state still goes
            // back to IDLE and lastError is not touched.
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
            // This method updates only syncStatus and never changes syncState, even on error.
            _syncStatus.value = _syncStatus.value.copy(
                isSyncing = true,
                syncMessage = "Baixando pesquisadores..."
            )
            
            val result = firebaseDownload.fetchResearchers()
            
            result.onSuccess { researchers ->
                if (researchers.isEmpty()) {
                    // An empty list from Firebase clears both the researchers and their grouping
                    // accesses, so the local cache ends up empty rather than keeping stale rows.
                    researcherDao.deleteAll()
                    researcherGroupingAccessDao.deleteAll()
                } else {
                    // Remove pesquisadores que não estão mais na lista retornada pelo Firebase
                    val activeIds = researchers.map { it.id }
                    // Stale researchers are deleted before the insert, so after this step the
                    // cache holds exactly the ids in the returned list.
                    researcherDao.deleteNotIn(activeIds)
                    
                    // Salva a lista recebida no cache local
                    researcherDao.insertAll(researchers)
                    // Grouping accesses are synced only after the researchers are stored.
                    syncResearcherGroupingAccesses(researchers)
                }
                
                // Atualizar status
                _syncStatus.value = _syncStatus.value.copy(
                    syncMessage = "${researchers.size} pesquisadores baixados"
                )
                
                Log.d(TAG, "Pesquisadores salvos no cache: ${researchers.size}")
            }
            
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

    companion object {
        private const val TAG = "SyncRepository"
    }
}
