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
import com.example.configuradorcameras.models.Researcher
import com.example.configuradorcameras.models.ResearcherGroupingAccess
import com.example.configuradorcameras.models.SyncState
import com.example.configuradorcameras.models.SyncStatus

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONArray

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

    private val _syncStatus = MutableStateFlow(SyncStatus())
    val syncStatus: Flow<SyncStatus> = _syncStatus.asStateFlow()

    private val _syncState = MutableStateFlow(SyncState.IDLE)
    val syncState: Flow<SyncState> = _syncState.asStateFlow()

    private val appContext: Context = context.applicationContext
    private val offlineMapRepository: OfflineMapRepository = OfflineMapRepository(appContext)

    private fun parseOccurrencePhotoPaths(rawPaths: String): List<String> {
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
            // If the text is not valid JSON, fall back to splitting on commas with brackets and
            // quotes stripped, so "[\"a.jpg\", b.jpg]" yields a.jpg and b.jpg; paths containing
            // commas are split apart in this mode.
            rawPaths.removePrefix("[")
                .removeSuffix("]")
                .split(",")
                .map { it.trim().trim('"') }
                .filter { it.isNotEmpty() }
        }
    }

    /**
     * Sum of installations pending sync and unsynced occurrences.
     */
    private suspend fun totalPendingUploadsCount(): Int {
        val pendingInstallations = installationDao.getPendingSyncCount()
        val pendingOccurrences = occurrenceDao.getUnsyncedCount()
        return pendingInstallations + pendingOccurrences
    }

    private suspend fun syncResearcherGroupingAccesses(researchers: List<Researcher>) {
        // An empty researcher list wipes every access row, not just stale ones.
        if (researchers.isEmpty()) {
            researcherGroupingAccessDao.deleteAll()
            return
        }

        // O prune por pesquisador acontece apenas apos download remoto bem-sucedido.
        val researcherIds = researchers.map { it.id }
        // Drops access rows of researchers no longer in the list before the per-researcher
        // refresh; a failed fetch below keeps that researcher's old rows.
        researcherGroupingAccessDao.deleteResearchersNotIn(researcherIds)

        researchers.forEach { researcher ->
            val accesses = firebaseDownload.fetchResearcherGroupingAccesses(researcher.id)
            if (accesses.isSuccess) {
                val list = accesses.getOrNull().orEmpty()
                // Rows are replaced only on a successful fetch; an empty success list clears the
                // researcher's accesses.
                researcherGroupingAccessDao.deleteByResearcher(researcher.id)
                if (list.isNotEmpty()) {
                    researcherGroupingAccessDao.insertAll(list)
                }
            } else {
                Log.w(
                    TAG,
                    "Nao foi possivel atualizar acessos de agrupamento para pesquisador=${researcher.id}",
                    accesses.exceptionOrNull()
                )
            }
        }
    }

    /**
     * Trims entries, drops blanks and collapses duplicates.
     */
    private fun normalizeStringSet(values: List<String>): Set<String> =
        values
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toSet()

    /**
     * Keeps only uppercase letters and digits, so " ab-12 " becomes "AB12"; null gives "".
     */
    private fun normalizePointToken(raw: String?): String =
        raw?.trim()
            ?.uppercase()
            ?.replace(Regex("[^A-Z0-9]"), "")
            .orEmpty()

    /**
     * Lowercases and removes all whitespace, so "Projeto A" and "projetoa" compare equal.
     */
    private fun normalizeForCompare(raw: String?): String =
        raw?.trim()
            ?.lowercase()
            ?.replace(Regex("\\s+"), "")
            .orEmpty()

    private fun normalizeProjectDigits(raw: String?): String =
        raw?.filter { it.isDigit() }
            ?.trimStart('0')
            .orEmpty()

    /**
     * Checks run from strict to loose: exact id, exact name or name equal to the access id, equal
     * digits, then substring of the access name.
     */
    private fun projectMatchesAccess(
        projectId: String,
        projectName: String,
        access: ResearcherGroupingAccess
    ): Boolean {
        val projectIdNorm = normalizeForCompare(projectId)
        val projectNameNorm = normalizeForCompare(projectName)
        val accessProjectIdNorm = normalizeForCompare(access.projectId)
        val accessProjectNameNorm = normalizeForCompare(access.projectName)

        // Empty normalized values are excluded so two blank ids or names never count as a match.
        if (projectIdNorm.isNotEmpty() && projectIdNorm == accessProjectIdNorm) {
            return true
        }
        if (projectNameNorm.isNotEmpty() &&
            (projectNameNorm == accessProjectNameNorm || projectNameNorm == accessProjectIdNorm)
        ) {
            return true
        }

        // Digits with leading zeros removed, so "PRJ-007" and "7" both give "7"; an all-zero or
        // digit-free id gives "" and never matches here.
        val projectDigits = normalizeProjectDigits(projectId)
        val accessDigits = normalizeProjectDigits(access.projectId)
        if (projectDigits.isNotBlank() && accessDigits.isNotBlank() && projectDigits == accessDigits) {
            return true
        }

        // Fallback: correspondencia parcial no nome do projeto do acesso.
        if (projectIdNorm.isNotEmpty() && accessProjectNameNorm.contains(projectIdNorm)) return true
        if (projectNameNorm.isNotEmpty() && accessProjectNameNorm.contains(projectNameNorm)) return true

        return false
    }

    fun isOnline(): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        // Requires only the internet capability on the active network; it does not confirm the
        // network is validated.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    companion object {
        private const val TAG = "SyncRepository"
    }
}
