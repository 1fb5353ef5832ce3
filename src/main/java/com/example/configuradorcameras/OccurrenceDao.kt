/*
 * Room data access for the occurrences table: it adds and changes rows, lists them newest first,
 * and reads the rows not yet marked synced (oldest first), counts them, and marks each as synced
 * with a timestamp.
 */
package com.example.configuradorcameras

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface OccurrenceDao {
    
    /**
     * With id 0, Room generates a new id and returns it as the row id; an existing id replaces
     * that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(occurrence: Occurrence): Long
    
    @Update
    suspend fun update(occurrence: Occurrence)
    
    @Query("SELECT * FROM occurrences ORDER BY createdAt DESC")
    suspend fun getAllOccurrences(): List<Occurrence>
    
    @Query("SELECT * FROM occurrences WHERE syncedToFirebase = 0 ORDER BY createdAt ASC")
    suspend fun getUnsyncedOccurrences(): List<Occurrence>
    
    @Query("SELECT COUNT(*) FROM occurrences WHERE syncedToFirebase = 0")
    suspend fun getUnsyncedCount(): Int
    
    /**
     * Changes only the two sync columns, keeping the row's other data.
     */
    @Query("UPDATE occurrences SET syncedToFirebase = 1, syncedAt = :syncedAt WHERE id = :id")
    suspend fun markAsSynced(id: Int, syncedAt: Long)
    
    @Query("DELETE FROM occurrences WHERE id = :id")
    suspend fun deleteById(id: Int)
    
    @Query("DELETE FROM occurrences")
    suspend fun deleteAll()
}
