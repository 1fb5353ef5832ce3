/*
 * Pairs a region key with the map bounds it covers.
 */
package com.example.configuradorcameras

import org.maplibre.android.geometry.LatLngBounds

internal data class OfflineMapRegionSpec(
    val regionKey: String,
    val bounds: LatLngBounds
)
