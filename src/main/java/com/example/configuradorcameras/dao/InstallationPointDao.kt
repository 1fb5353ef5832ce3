/*
 * Declares the Room queries over installation_points: upserting points, reading a project's points
 * sorted by code, counting them overall or per status, and changing one point's status. Points can
 * be read once or observed as a Flow. Points are scoped by projectId, so deleteByProject clears
 * one project's points without affecting any other project.
 */
package com.example.configuradorcameras.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.example.configuradorcameras.models.InstallationPoint
import kotlinx.coroutines.flow.Flow

@Dao
interface InstallationPointDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(point: InstallationPoint)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(points: List<InstallationPoint>)

    @Update
    suspend fun update(point: InstallationPoint)

    @Query("SELECT * FROM installation_points WHERE projectId = :projectId ORDER BY code ASC")
    suspend fun getByProject(projectId: String): List<InstallationPoint>

    /**
     * Room emits the list again whenever installation_points changes, so collectors see status
     * changes without querying again.
     */
    @Query("SELECT * FROM installation_points WHERE projectId = :projectId ORDER BY code ASC")
    fun getByProjectFlow(projectId: String): Flow<List<InstallationPoint>>

    /**
     * Returns null when no point has that id.
     */
    @Query("SELECT * FROM installation_points WHERE id = :id")
    suspend fun getById(id: String): InstallationPoint?

    @Query("SELECT * FROM installation_points WHERE status = :status AND projectId = :projectId")
    suspend fun getByStatus(projectId: String, status: String): List<InstallationPoint>

    @Query("SELECT COUNT(*) FROM installation_points WHERE projectId = :projectId")
    suspend fun getCountByProject(projectId: String): Int

    @Query("SELECT COUNT(*) FROM installation_points WHERE projectId = :projectId AND status = :status")
    suspend fun getCountByStatus(projectId: String, status: String): Int

    @Query("DELETE FROM installation_points WHERE projectId = :projectId")
    suspend fun deleteByProject(projectId: String)

    @Query("DELETE FROM installation_points")
    suspend fun deleteAll()

    /**
     * Only status and updatedAt change and the other columns keep their stored values, unlike
     * update, which rewrites the whole row.
     */
    @Query("UPDATE installation_points SET status = :status, updatedAt = :timestamp WHERE id = :pointId")
    suspend fun updateStatus(pointId: String, status: String, timestamp: Long)
}
