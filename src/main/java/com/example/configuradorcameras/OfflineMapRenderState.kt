/*
 * Captures the layer, selected point and points signature of one render.
 */
package com.example.configuradorcameras

internal data class OfflineMapRenderState(
    val layerId: String,
    val selectedPointCode: String,
    val pointsSignature: Int
)
