package com.example.configuradorcameras

import android.content.Context
import android.util.Log
import com.example.configuradorcameras.dao.InstallationDao
import com.example.configuradorcameras.dao.InstallationPointDao
import com.example.configuradorcameras.dao.ProjectDao
import com.example.configuradorcameras.dao.ResearcherDao
import com.example.configuradorcameras.dao.ResearcherGroupingAccessDao
import com.example.configuradorcameras.models.SyncState
import com.example.configuradorcameras.models.SyncStatus
import kotlinx.coroutines.flow.MutableStateFlow

class SyncRepository(private val context: Context) {

    /**
     * Each DAO comes from the same AppDatabase.getDatabase(context) call.
     */
    private val notificationDao: NotificationDao = AppDatabase.getDatabase(context).notificationDao()
    private val occurrenceDao: OccurrenceDao = AppDatabase.getDatabase(context).occurrenceDao()
    private val researcherDao: ResearcherDao = AppDatabase.getDatabase(context).researcherDao()
    private val researcherGroupingAccessDao: ResearcherGroupingAccessDao = AppDatabase.getDatabase(context).researcherGroupingAccessDao()
    private val projectDao: ProjectDao = AppDatabase.getDatabase(context).projectDao()
    private val installationPointDao: InstallationPointDao = AppDatabase.getDatabase(context).installationPointDao()
    private val installationDao: InstallationDao = AppDatabase.getDatabase(context).installationDao()

    private val _syncStatus = MutableStateFlow(SyncStatus())
    private val _syncState = MutableStateFlow(SyncState.IDLE)
    private val offlineMapRepository = OfflineMapRepository(context.applicationContext)

    // Empties the local database tables, clears the offline map cache and reports the
    // outcome through the sync state and status flows.
    suspend fun clearLocalDatabase(): Result<Unit> {
        return try {
            // Each deleteAll runs separately with no enclosing transaction, so an exception
            // partway leaves earlier tables empty and later ones intact, and the result is a
            // failure.
            installationDao.deleteAll()
            installationPointDao.deleteAll()
            projectDao.deleteAll()
            researcherDao.deleteAll()
            researcherGroupingAccessDao.deleteAll()
            occurrenceDao.deleteAll()
            notificationDao.deleteAll()
            // A map-cache failure is only logged: the method still reports success because the
            // table deletions have already run.
            offlineMapRepository.clearAllRegions().onFailure { error: Throwable ->
                Log.w(TAG, "Falha ao limpar cache offline de mapa.", error)
            }
            // State is reset to IDLE only on the success path; on failure both flows keep their
            // prior values.
            _syncState.value = SyncState.IDLE
            // lastError carries an informational message here while hasError is false; other
            // status fields keep their previous values through copy.
            _syncStatus.value = _syncStatus.value.copy(
                pendingOperations = 0,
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

    companion object {
        private const val TAG = "SyncRepository"
    }

}
