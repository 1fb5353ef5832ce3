/*
 * Holds one researcher's access to a grouping in a project: permission flags, role, allowed points
 * and timestamps.
 */
package com.example.configuradorcameras.models

/**
 * Defaults allow viewing only, mark the record active and set both timestamps at construction;
 * totalAllowedPoints is stored apart from the lists, not computed from them.
 */
data class ResearcherGroupingAccess(
    val id: String,
    val researcherId: String,
    val projectId: String,
    val projectName: String? = null,
    val groupingId: String,
    val groupingName: String? = null,
    val groupingType: String? = null,
    val canView: Boolean = true,
    val canTabulate: Boolean = false,
    val canEdit: Boolean = false,
    val role: String? = null,
    val allowedPointIds: List<String> = emptyList(),
    val allowedPointCodes: List<String> = emptyList(),
    val totalAllowedPoints: Int = 0,
    val active: Boolean = true,
    val updatedAt: Long = System.currentTimeMillis(),
    val syncedAt: Long = System.currentTimeMillis()
)
