package com.example.configuradorcameras

import android.util.Log
import com.example.configuradorcameras.dao.InstallationPointDao
import com.example.configuradorcameras.dao.ProjectDao
import com.example.configuradorcameras.dao.ResearcherDao
import com.example.configuradorcameras.dao.ResearcherGroupingAccessDao
import com.example.configuradorcameras.models.InstallationPoint
import com.example.configuradorcameras.models.Project
import com.example.configuradorcameras.models.Researcher
import com.example.configuradorcameras.models.ResearcherGroupingAccess

class SyncRepository(
    private val researcherDao: ResearcherDao,
    private val researcherGroupingAccessDao: ResearcherGroupingAccessDao,
    private val projectDao: ProjectDao,
    private val installationPointDao: InstallationPointDao,
    private val offlineMapRepository: OfflineMapRepository,
) {
    /**
     * Result of the researcher filter, with flags that tell why the point list may be empty.
     */
    data class FilteredProjectPoints(
        val points: List<InstallationPoint>,
        val hasGroupingInProject: Boolean,
        val hasAssignedPermissionInProject: Boolean,
    )

    suspend fun getCachedProjects(): List<Project> = projectDao.getAllActive()

    suspend fun getCachedResearchers(): List<Researcher> = researcherDao.getAllActive()

    suspend fun getCachedPoints(projectId: String): List<InstallationPoint> =
        installationPointDao.getByProject(projectId)

    suspend fun getCachedPointsForResearcher(
        projectId: String,
        researcherId: String,
    ): FilteredProjectPoints {
        val allPoints = installationPointDao.getByProject(projectId)
        val projectName = projectDao.getById(projectId)?.name
        /**
         * One point with a non-blank groupingId is enough to switch the project into filtered
         * mode; null and blank count as no grouping.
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

        val allResearcherAccesses = researcherGroupingAccessDao.getAllActiveViewAccessesByResearcher(researcherId)
        /**
         * Accesses are matched against both the project id and its cached name; the name is null
         * when the project row is missing.
         */
        val scopedAccesses = allResearcherAccesses.filter { access ->
            projectMatchesAccess(projectId, projectName, access)
        }
        /**
         * The researcher is in a project with groupings but holds no view access scoped to it, so
         * nothing is shown. Both flags are true so callers can tell this apart from a project with
         * no groupings.
         */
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

        val allowedPointIds = mutableSetOf<String>()
        val allowedPointCodes = mutableSetOf<String>()
        val allowedPointIdTokens = mutableSetOf<String>()
        val allowedPointCodeTokens = mutableSetOf<String>()
        val allowedGroupingIds = mutableSetOf<String>()
        /**
         * Every scoped access adds to the same sets, so the result is the union of all accesses.
         * Duplicate entries collapse because these are sets.
         */
        for (access in scopedAccesses) {
            val pointIds = normalizeStringSet(access.allowedPointIds)
            val pointCodes = normalizeStringSet(access.allowedPointCodes)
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
            val pointCode = point.code.trim()
            val pointIdToken = normalizePointToken(pointId)
            val pointCodeToken = normalizePointToken(pointCode)
            val pointGroupingId = point.groupingId?.trim().orEmpty()
            val allowedByPoint =
                pointId in allowedPointIds ||
                    pointCode in allowedPointCodes ||
                    pointIdToken in allowedPointIdTokens ||
                    pointCodeToken in allowedPointCodeTokens
            // An empty grouping id never matches, even if an access carried a blank grouping,
            // since blanks are dropped before insertion.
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
        return offlineMapRepository.getProjectCacheStatuses(projectIds)
    }

    suspend fun getPendingUploadsCount(): Int {
        return totalPendingUploadsCount()
    }

}
