/*
 * Room entity for the projects table, one row per project.
 */
package com.example.configuradorcameras.models

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Only id and name lack defaults, so Project("p2", "Zeta") is a full row; each timestamp default
 * is read separately at construction.
 */
@Entity(tableName = "projects")
data class Project(
    @PrimaryKey
    val id: String,
    val name: String,
    val description: String? = null,
    val client: String? = null,
    val startDate: String? = null,
    val endDate: String? = null,
    val status: String = "coleta",
    val pointsCount: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val syncedAt: Long = System.currentTimeMillis()
)
