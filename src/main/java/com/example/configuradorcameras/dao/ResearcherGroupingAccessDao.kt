/*
 * Room access to researcher_grouping_access: lists are upserted, reads return only rows with both
 * active and canView set, either across all projects or within one project, and rows are deleted
 * by researcher, by exclusion list or all at once.
 */
package com.example.configuradorcameras.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.configuradorcameras.models.ResearcherGroupingAccess

@Dao
interface ResearcherGroupingAccessDao {
    /**
     * REPLACE makes a row whose primary key already exists overwrite the stored one instead of
     * failing the insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(accesses: List<ResearcherGroupingAccess>)

    @Query("SELECT * FROM researcher_grouping_access WHERE researcherId = :researcherId AND active = 1 AND canView = 1")
    suspend fun getAllActiveViewAccessesByResearcher(researcherId: String): List<ResearcherGroupingAccess>

    @Query("SELECT * FROM researcher_grouping_access WHERE researcherId = :researcherId AND projectId = :projectId AND active = 1 AND canView = 1")
    suspend fun getActiveViewAccesses(researcherId: String, projectId: String): List<ResearcherGroupingAccess>

    @Query("DELETE FROM researcher_grouping_access WHERE researcherId = :researcherId")
    suspend fun deleteByResearcher(researcherId: String)

    /**
     * Keeps only rows whose researcherId appears in the list and deletes every other researcher's
     * rows.
     */
    @Query("DELETE FROM researcher_grouping_access WHERE researcherId NOT IN (:researcherIds)")
    suspend fun deleteResearchersNotIn(researcherIds: List<String>)

    @Query("DELETE FROM researcher_grouping_access")
    suspend fun deleteAll()
}
