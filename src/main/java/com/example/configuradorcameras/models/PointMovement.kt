package com.example.configuradorcameras.models

/**
 * One alternative position of a point, stored as JSON inside installation_points.movements.
 */
data class PointMovement(
    val code: String,
    val latitude: Double,
    val longitude: Double
) : java.io.Serializable
