package com.example.configuradorcameras

import android.content.Context
import android.util.Log
import com.example.configuradorcameras.models.InstallationPoint
import com.google.gson.Gson
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition

class OfflineMapRepository(private val appContext: Context) {
    private val gson = Gson()

    /**
     * MapLibre's OfflineManager is driven from the main thread here, so all work hops to
     * Dispatchers.Main.
     */
    suspend fun ensureProjectOfflineCaches(
        projectId: String,
        points: List<InstallationPoint>,
        layers: Set<OfflineMapLayer>,
        projectName: String?
    ): Result<Unit> = withContext(Dispatchers.Main) {
        // Failures in lookup, deletion or creation surface as a failed Result instead of throwing
        // to the caller.
        runCatching {
            // A blank project id, no points or no layers is a successful no-op; nothing is created
            // or deleted.
            if (projectId.isBlank() || points.isEmpty() || layers.isEmpty()) {
                return@runCatching
            }

            val regionSpecs = buildRegionSpecs(points)
            val offlineManager = OfflineManager.getInstance(appContext)
            // Fetched once for all layers; kept in step with every delete and create below so it
            // mirrors the stored regions.
            val allRegions = offlineManager.awaitOfflineRegions().orEmpty().toMutableList()

            Log.d(
                "OfflineMapRepository",
                "Preparando cache offline para projeto=$projectId com ${regionSpecs.size} região(ões), zoom=$MIN_ZOOM..$MAX_ZOOM e padding=${CACHE_PADDING_METERS.roundToInt()}m."
            )

            for (layer in layers) {
                val layerRegions = allRegions
                    .filter { region -> region.metadataOrNull()?.belongsTo(projectId, layer) == true }
                // Built from every spec up front so the cleanup after the spec loop keeps regions
                // that were reused or just created.
                val desiredRegionKeys = regionSpecs.mapTo(mutableSetOf()) { it.regionKey }

                for (spec in regionSpecs) {
                    val existingCandidates = layerRegions.filter { region ->
                        region.metadataOrNull()?.regionKey == spec.regionKey
                    }
                    // A region is reused only if its stored project, layer, key, bounds and zoom
                    // range all match; otherwise it is rebuilt.
                    val reusable = existingCandidates.firstOrNull { region ->
                        region.metadataOrNull()?.isReusableFor(
                            projectId,
                            layer,
                            spec.regionKey,
                            spec.bounds,
                            MIN_ZOOM,
                            MAX_ZOOM
                        ) == true
                    }

                    // Every other region with the same key is deleted, so at most one region per
                    // key and layer survives.
                    existingCandidates
                        .filter { region -> reusable == null || region.id != reusable.id }
                        .forEach { region ->
                            region.awaitDelete()
                            allRegions.removeAll { it.id == region.id }
                        }

                    if (reusable != null) {
                        // Reused regions are set active again so any unfinished download resumes.
                        reusable.setDownloadState(OfflineRegion.STATE_ACTIVE)
                        continue
                    }

                    val metadata = OfflineMapRegionMetadata(
                        projectId,
                        projectName,
                        layer.id,
                        spec.regionKey,
                        spec.bounds.latitudeNorth,
                        spec.bounds.longitudeEast,
                        spec.bounds.latitudeSouth,
                        spec.bounds.longitudeWest,
                        MIN_ZOOM,
                        MAX_ZOOM
                    )
                    val definition = OfflineTilePyramidRegionDefinition(
                        /* styleURL = */ styleUriFor(layer),
                        /* bounds = */ spec.bounds,
                        /* minZoom = */ MIN_ZOOM,
                        /* maxZoom = */ MAX_ZOOM,
                        /* pixelRatio = */ appContext.resources.displayMetrics.density
                    )
                    val createdRegion = offlineManager.awaitCreateOfflineRegion(
                        definition,
                        gson.toJson(metadata).toByteArray(Charsets.UTF_8)
                    )
                    createdRegion.setDownloadState(OfflineRegion.STATE_ACTIVE)
                    allRegions += createdRegion
                }

                // Regions of this layer whose key is no longer among the project's specs are removed.
                val layerRegionsToDelete = layerRegions.filter { region ->
                    region.metadataOrNull()?.regionKey !in desiredRegionKeys
                }
                // Deleting leftovers after the spec loop means a stale key never blocks creating
                // its replacement.
                layerRegionsToDelete.forEach { region ->
                    region.awaitDelete()
                    allRegions.removeAll { it.id == region.id }
                }
            }
        }
    }

    companion object {
        private const val MIN_ZOOM = 14.0
        private const val MAX_ZOOM = 16.0
        private const val CACHE_PADDING_METERS = 120.0
    }
}
