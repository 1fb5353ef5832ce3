/*
 * Immutable point record with text fields, coordinates and its movements, which default to empty.
 */
package com.example.configuradorcameras

internal data class CcvPointUi(
    val code: String,
    val name: String,
    val location: String,
    val status: String,
    val latitude: Double,
    val longitude: Double,
    val movements: List<CcvMovementUi> = emptyList(),
)
