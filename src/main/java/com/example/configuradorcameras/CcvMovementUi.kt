/*
 * Immutable value pairing a code with one latitude/longitude position.
 */
package com.example.configuradorcameras

internal data class CcvMovementUi(
    val code: String,
    val latitude: Double,
    val longitude: Double,
)
