/*
 * Room entity for the researchers table.
 */
package com.example.configuradorcameras.models

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Only id and name are required; active defaults to true and both timestamps to the construction
 * time.
 */
@Entity(tableName = "researchers")
data class Researcher(
    @PrimaryKey
    val id: String,
    val name: String,
    val email: String? = null,
    val phone: String? = null,
    val active: Boolean = true,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
