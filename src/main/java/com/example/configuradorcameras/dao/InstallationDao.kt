/*
 * Declares the Room queries over the installations table: upserting rows, listing them by project,
 * point, researcher or sync status, and tracking the sync backlog. Rows whose syncStatus is
 * 'pending' or 'error' form that backlog. The backlog is read oldest first and marked through
 * updateSyncStatus. Synced rows older than a cutoff can then be removed with deleteOldSynced.
 */
package com.example.configuradorcameras.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.example.configuradorcameras.models.Installation
import kotlinx.coroutines.flow.Flow

@Dao
interface InstallationDao {
    /**
     * REPLACE deletes any row with a clashing key before inserting, and the returned Long is the
     * SQLite row id of the new row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(installation: Installation): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(installations: List<Installation>)

    @Update
    suspend fun update(installation: Installation)

    @Query("SELECT * FROM installations ORDER BY timestamp DESC")
    suspend fun getAll(): List<Installation>

    @Query("SELECT * FROM installations WHERE projectId = :projectId ORDER BY timestamp DESC")
    suspend fun getByProject(projectId: String): List<Installation>

    @Query("SELECT * FROM installations WHERE pointId = :pointId ORDER BY timestamp DESC")
    suspend fun getByPoint(pointId: String): List<Installation>

    @Query("SELECT * FROM installations WHERE researcherId = :researcherId ORDER BY timestamp DESC")
    suspend fun getByResearcher(researcherId: String): List<Installation>

    @Query("SELECT * FROM installations WHERE syncStatus = :status ORDER BY timestamp ASC")
    suspend fun getBySyncStatus(status: String): List<Installation>

    /**
     * Error rows are retried along with pending ones, and ascending timestamp puts the oldest
     * first, unlike the descending listings above.
     */
    @Query("SELECT * FROM installations WHERE syncStatus = 'pending' OR syncStatus = 'error' ORDER BY timestamp ASC")
    suspend fun getPendingSync(): List<Installation>

    @Query("SELECT COUNT(*) FROM installations WHERE syncStatus = 'pending' OR syncStatus = 'error'")
    suspend fun getPendingSyncCount(): Int

    /**
     * This is not suspending: Room re-runs the count and emits a new value whenever the
     * installations table changes.
     */
    @Query("SELECT COUNT(*) FROM installations WHERE syncStatus = 'pending' OR syncStatus = 'error'")
    fun getPendingSyncCountFlow(): Flow<Int>

    /**
     * The same timestamp goes into syncedAt whatever status is given, including 'error'.
     */
    @Query("UPDATE installations SET syncStatus = :status, syncedAt = :timestamp WHERE id = :installationId")
    suspend fun updateSyncStatus(installationId: String, status: String, timestamp: Long)

    @Query("UPDATE installations SET photoUrls = :photoUrls WHERE id = :installationId")
    suspend fun updatePhotoUrls(installationId: String, photoUrls: String)

    @Query("DELETE FROM installations WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("DELETE FROM installations")
    suspend fun deleteAll()

    /**
     * Only rows already marked 'synced' and synced strictly before the cutoff are removed, so
     * pending and error rows are never touched here.
     */
    @Query("DELETE FROM installations WHERE syncStatus = 'synced' AND syncedAt < :timestamp")
    suspend fun deleteOldSynced(timestamp: Long)
}
