/*
 * Records which project, layer, region key, bounds and zoom range an offline region was stored
 * for, so that a stored region can be matched against a new request.
 */
package com.example.configuradorcameras

import org.maplibre.android.geometry.LatLngBounds
import kotlin.math.abs

internal data class OfflineMapRegionMetadata(
    val projectId: String,
    val projectName: String?,
    val layerId: String,
    val regionKey: String? = null,
    val north: Double,
    val east: Double,
    val south: Double,
    val west: Double,
    val minZoom: Double,
    val maxZoom: Double,
    val version: Int = OFFLINE_MAP_CACHE_METADATA_VERSION
) {
    fun belongsTo(projectId: String, layer: OfflineMapLayer): Boolean =
        this.projectId == projectId && layerId == layer.id

    /**
     * Reusable only when the project, layer, region key and the current metadata version match
     * exactly, and the bounds and both zooms each differ by at most 0.00001.
     */
    fun isReusableFor(
        projectId: String,
        layer: OfflineMapLayer,
        regionKey: String,
        bounds: LatLngBounds,
        minZoom: Double,
        maxZoom: Double
    ): Boolean =
        belongsTo(projectId, layer) &&
            version == OFFLINE_MAP_CACHE_METADATA_VERSION &&
            this.regionKey == regionKey &&
            matchesBounds(bounds) &&
            abs(this.minZoom - minZoom) <= 0.00001 &&
            abs(this.maxZoom - maxZoom) <= 0.00001

    /**
     * Compares each edge separately, using the same 0.00001 tolerance.
     */
    fun matchesBounds(bounds: LatLngBounds): Boolean =
        abs(north - bounds.latitudeNorth) <= 0.00001 &&
            abs(east - bounds.longitudeEast) <= 0.00001 &&
            abs(south - bounds.latitudeSouth) <= 0.00001 &&
            abs(west - bounds.longitudeWest) <= 0.00001
}
