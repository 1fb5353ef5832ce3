package com.example.configuradorcameras.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.configuradorcameras.models.Project

@Dao
interface ProjectDao {
    /**
     * A project with an existing id is replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(project: Project)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(projects: List<Project>)

    /**
     * Every downloaded project counts as active: the table has no active flag, and status is free
     * text from Firestore.
     */
    @Query("SELECT * FROM projects ORDER BY name ASC")
    suspend fun getAllActive(): List<Project>

    /**
     * Null when the id is not stored.
     */
    @Query("SELECT * FROM projects WHERE id = :id")
    suspend fun getById(id: String): Project?

    @Query("DELETE FROM projects")
    suspend fun deleteAll()
}
