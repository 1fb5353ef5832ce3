/*
 * Pairs one project with its installation points in memory.
 */
package com.example.configuradorcameras.models

data class ProjectWithPoints(
    val project: Project,
    val points: List<InstallationPoint>
)
