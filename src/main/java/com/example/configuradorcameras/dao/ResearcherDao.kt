/*
 * Declares the Room queries over researchers: bulk upsert, listing the active ones by name, and
 * lookup by id. Deletes remove either every row or each row whose id is missing from a given list.
 */
package com.example.configuradorcameras.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.configuradorcameras.models.Researcher

@Dao
interface ResearcherDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(researchers: List<Researcher>)

    @Query("SELECT * FROM researchers WHERE active = 1 ORDER BY name ASC")
    suspend fun getAllActive(): List<Researcher>

    @Query("SELECT * FROM researchers WHERE id = :id")
    suspend fun getById(id: String): Researcher?

    @Query("DELETE FROM researchers WHERE id NOT IN (:ids)")
    suspend fun deleteNotIn(ids: List<String>)

    @Query("DELETE FROM researchers")
    suspend fun deleteAll()
}
