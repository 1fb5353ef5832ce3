package com.example.configuradorcameras

import org.maplibre.android.geometry.LatLng

/**
 * Groups the coordinates cached for one point code around an anchor position.
 */
private data class PointCacheArea(
    val pointCode: String,
    val anchor: LatLng,
    val coordinates: List<LatLng>
)
