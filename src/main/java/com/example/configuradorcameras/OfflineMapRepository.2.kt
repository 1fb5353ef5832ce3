package com.example.configuradorcameras

import android.content.Context
import com.example.configuradorcameras.models.InstallationPoint
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.maplibre.android.MapLibre
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionStatus
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.cos
import kotlin.math.sqrt

/**
 * Gerencia as regiões offline do MapLibre dos projetos.
 */
class OfflineMapRepository(context: Context) {

    private val appContext: Context = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()
    private val localStyleServer: LocalMapStyleHttpServer = obtainLocalStyleServer(appContext)

    init {
        // MapLibre must be initialized before OfflineManager or the style server are used.
        MapLibre.getInstance(appContext)
    }

    /**
     * Returns null when nothing is stored or the stored id no longer matches a layer.
     */
    fun getSelectedLayer(): OfflineMapLayer? = OfflineMapLayer.fromId(prefs.getString(KEY_SELECTED_LAYER, null))

    fun setSelectedLayer(layer: OfflineMapLayer) {
        // apply() writes asynchronously; a read right after still sees the new value in memory.
        prefs.edit().putString(KEY_SELECTED_LAYER, layer.id).apply()
    }

    /** URI HTTP local do estilo da camada, servido pelo servidor de estilos local. */
    fun styleUriFor(layer: OfflineMapLayer): String = localStyleServer.styleUrlFor(layer)

    suspend fun ensureProjectOfflineCaches(
        projectId: String,
        projectName: String,
        points: List<InstallationPoint>,
        layers: Set<OfflineMapLayer> = OfflineMapLayer.defaultPrefetchLayers
    ): Result<Unit> {
        // MapLibre offline calls run on the main thread; immediate avoids a re-dispatch when
        // already there.
        return withContext(Dispatchers.Main.immediate) {
            ensureProjectOfflineCachesInMain(projectId, points, layers, this@OfflineMapRepository, projectName)
        }
    }

    /**
     * Deletes every offline region on the device, not just those of one project, and returns how
     * many were listed.
     */
    suspend fun clearAllRegions(): Result<Int> {
        return withContext(Dispatchers.Main.immediate) {
            runCatching {
                val manager = OfflineManager.getInstance(appContext)
                val regions = awaitOfflineRegions(manager).orEmpty()
                regions.forEach { region ->
                    awaitDelete(region)
                }
                regions.size
            }
        }
    }

    suspend fun isProjectLayerReady(projectId: String, layer: OfflineMapLayer): Boolean {
        return withContext(Dispatchers.Main.immediate) {
            val manager = OfflineManager.getInstance(appContext)
            val regions = awaitOfflineRegions(manager).orEmpty()
            // Only regions whose metadata belongs to this project and layer and has version 7 are
            // considered; if there are none, the layer is not ready.
            val projectRegions = regions.filter { metadataOrNull(it)?.belongsTo(projectId, layer) == true && metadataOrNull(it)?.version == 7 }
            if (projectRegions.isEmpty()) {
                false
            } else {
                // Every matching region must report complete; a null status counts as not ready.
                projectRegions.all { region ->
                    awaitStatus(region)?.isComplete() == true
                }
            }
        }
    }

    suspend fun getProjectCacheStatuses(projectIds: Set<String>): Map<String, ProjectOfflineMapCacheStatus> {
        return withContext(Dispatchers.Main.immediate) {
            loadProjectCacheStatuses(projectIds)
        }
    }

    private fun buildRegionSpecs(points: List<InstallationPoint>): List<OfflineMapRegionSpec> {
        val pointAreas = points.map { point ->
            val coordinates = buildList {
                add(LatLng(point.latitude, point.longitude))
                point.movements.forEach { movement ->
                    add(LatLng(movement.latitude, movement.longitude))
                }
            }
            PointCacheArea(
                pointCode = point.code.ifBlank { point.id },
                anchor = coordinates.first(),
                coordinates = coordinates
            )
        }.sortedBy { it.pointCode }

        // Greedy clustering in pointCode order: an area joins the first group that has any anchor
        // within CLUSTER_DISTANCE_METERS of its own, otherwise it starts a new group. Groups are
        // never merged afterwards, so the result depends on the sort order.
        val groups = mutableListOf<MutableList<PointCacheArea>>()
        pointAreas.forEach { area ->
            val group = groups.firstOrNull { existing ->
                existing.any { other -> distanceMeters(area.anchor, other.anchor) <= CLUSTER_DISTANCE_METERS }
            }
            if (group != null) {
                group.add(area)
            } else {
                groups.add(mutableListOf(area))
            }
        }

        return groups.mapIndexed { index, group ->
            OfflineMapRegionSpec(
                regionKey = buildRegionKey(group.map { it.pointCode }, index),
                bounds = buildBounds(group.flatMap { it.coordinates })
            )
        }
    }

    /**
     * Throws IllegalArgumentException on an empty list; callers must pass at least one coordinate.
     */
    private fun buildBounds(coordinates: List<LatLng>): LatLngBounds {
        if (coordinates.isEmpty()) {
            throw IllegalArgumentException("Coordenadas de mapa offline ausentes.")
        }

        val latitudes = coordinates.map { it.latitude }
        val longitudes = coordinates.map { it.longitude }
        val centerLatitude = latitudes.average()
        // Bounds are padded by PADDING_METERS on each side. At latitude 0 the 120 m padding is
        // about 0.00108 degrees in both directions; longitude padding grows as latitude moves
        // toward the poles.
        val latitudePadding = metersToLatitudeDegrees(PADDING_METERS)
        val longitudePadding = metersToLongitudeDegrees(PADDING_METERS, centerLatitude)

        return LatLngBounds.Builder()
            .include(
                LatLng(
                    latitudes.maxOrNull()?.plus(latitudePadding) ?: centerLatitude + latitudePadding,
                    longitudes.maxOrNull()?.plus(longitudePadding) ?: longitudePadding
                )
            )
            .include(
                LatLng(
                    latitudes.minOrNull()?.minus(latitudePadding) ?: centerLatitude - latitudePadding,
                    longitudes.minOrNull()?.minus(longitudePadding) ?: -longitudePadding
                )
            )
            .build()
    }

    /**
     * The key is the sorted, trimmed codes joined by "|", e.g. "P01|P02". With no usable code it
     * becomes "cluster-<index>", and past 180 characters it is replaced by its hash to keep it
     * short.
     */
    private fun buildRegionKey(pointCodes: List<String>, fallbackIndex: Int): String {
        val normalizedCodes = pointCodes
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .sorted()
            .joinToString(separator = "|")
        val stableKey = normalizedCodes.ifBlank { "cluster-$fallbackIndex" }
        return if (stableKey.length <= 180) stableKey else "cluster-${stableKey.hashCode()}"
    }

    private fun metersToLatitudeDegrees(meters: Double): Double = meters / 111_320.0

    private fun metersToLongitudeDegrees(meters: Double, latitude: Double): Double {
        val latRadians = Math.toRadians(latitude)
        // The cosine is clamped to 0.01 so the division stays finite near the poles, capping the
        // longitude scale at 100 times the equatorial value.
        val denominator = 111_320.0 * cos(latRadians).coerceAtLeast(0.01)
        return meters / denominator
    }

    /**
     * Flat equirectangular approximation, adequate for distances of a few hundred meters. For
     * example, 0.001 degrees of latitude is about 111 m.
     */
    private fun distanceMeters(first: LatLng, second: LatLng): Double {
        val averageLatitude = (first.latitude + second.latitude) / 2.0
        val metersPerLongitudeDegree = 111_320.0 * cos(Math.toRadians(averageLatitude)).coerceAtLeast(0.01)
        val deltaLatMeters = (first.latitude - second.latitude) * 111_320.0
        val deltaLngMeters = (first.longitude - second.longitude) * metersPerLongitudeDegree
        return sqrt((deltaLatMeters * deltaLatMeters) + (deltaLngMeters * deltaLngMeters))
    }

    /**
     * Regions whose metadata is not valid JSON for this type yield null and are skipped by callers
     * instead of raising.
     */
    private fun metadataOrNull(region: OfflineRegion): OfflineMapRegionMetadata? {
        return runCatching {
            gson.fromJson(region.metadata.toString(Charsets.UTF_8), OfflineMapRegionMetadata::class.java)
        }.getOrNull()
    }

    private suspend fun toLayerCacheStatus(region: OfflineRegion, layer: OfflineMapLayer): OfflineMapLayerCacheStatus {
        return try {
            // A null status means MapLibre has nothing to report yet, so the region counts as
            // still preparing rather than failed.
            var status = awaitStatus(region) ?: return OfflineMapLayerCacheStatus(layer, OfflineMapCacheState.PREPARING)
            // An incomplete region that is not active is switched to active here, so reading a
            // status also resumes a paused download; the status is then fetched again to reflect
            // the change.
            if (!status.isComplete && status.downloadState != OfflineRegion.STATE_ACTIVE) {
                region.setDownloadState(OfflineRegion.STATE_ACTIVE)
                status = awaitStatus(region) ?: status
            }
            val completed = status.completedResourceCount
            val required = status.requiredResourceCount
            val hasProgress = completed > 0 || status.completedTileCount > 0 || status.completedResourceSize > 0 || status.completedTileSize > 0
            val state = when {
                // READY is reached either by the flag from MapLibre or by the counts, e.g. 250 of
                // 250 required resources done. A required count of zero never counts as ready on
                // its own.
                status.isComplete || (required > 0 && completed >= required) -> OfflineMapCacheState.READY
                status.downloadState == OfflineRegion.STATE_ACTIVE || (required > 0 && completed > 0) || hasProgress -> OfflineMapCacheState.DOWNLOADING
                else -> OfflineMapCacheState.DOWNLOADING
            }
            OfflineMapLayerCacheStatus(
                layer = layer,
                state = state,
                completedResources = completed,
                requiredResources = required,
                downloadState = status.downloadState,
                requiredResourceCountPrecise = status.isRequiredResourceCountPrecise
            )
        } catch (throwable: Throwable) {
            OfflineMapLayerCacheStatus(
                layer = layer,
                state = OfflineMapCacheState.ERROR,
                errorMessage = throwable.message
            )
        }
    }

    private fun aggregateLayerStatuses(
        layer: OfflineMapLayer,
        regionStatuses: List<OfflineMapLayerCacheStatus>
    ): OfflineMapLayerCacheStatus {
        if (regionStatuses.isEmpty()) {
            return OfflineMapLayerCacheStatus(layer = layer, state = OfflineMapCacheState.NOT_STARTED)
        }
        val completed = regionStatuses.sumOf { it.completedResources }
        val required = regionStatuses.sumOf { it.requiredResources }
        // The summed required count is precise only if every region's count is.
        val preciseRequired = regionStatuses.all { it.requiredResourceCountPrecise }
        // One active region makes the whole layer report active; otherwise the first known state
        // is used.
        val downloadState = when {
            regionStatuses.any { it.downloadState == OfflineRegion.STATE_ACTIVE } -> OfflineRegion.STATE_ACTIVE
            else -> regionStatuses.firstNotNullOfOrNull { it.downloadState }
        }
        // Identical messages from several regions are shown once, and the result is null when no
        // region reported an error.
        val errorMessage = regionStatuses.mapNotNull { it.errorMessage }.distinct().joinToString(" | ").takeIf { it.isNotBlank() }
        val anyReady = regionStatuses.any { it.state == OfflineMapCacheState.READY }
        val anyDownloading = regionStatuses.any { it.state == OfflineMapCacheState.DOWNLOADING || it.state == OfflineMapCacheState.PREPARING }
        val anyError = regionStatuses.any { it.state == OfflineMapCacheState.ERROR }
        // All regions must be READY for the layer to be READY. A mix of ready and unfinished
        // regions shows DOWNLOADING, and ERROR wins only when nothing is ready or in progress.
        val state = when {
            regionStatuses.all { it.state == OfflineMapCacheState.READY } -> OfflineMapCacheState.READY
            anyReady || anyDownloading -> OfflineMapCacheState.DOWNLOADING
            anyError -> OfflineMapCacheState.ERROR
            else -> OfflineMapCacheState.PREPARING
        }
        return OfflineMapLayerCacheStatus(
            layer = layer,
            state = state,
            completedResources = completed,
            requiredResources = required,
            downloadState = downloadState,
            requiredResourceCountPrecise = preciseRequired,
            errorMessage = errorMessage
        )
    }

    private suspend fun awaitOfflineRegions(manager: OfflineManager): Array<OfflineRegion>? {
        return suspendCancellableCoroutine { continuation ->
            manager.listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
                // A null list is passed through; callers treat it as empty.
                override fun onList(offlineRegions: Array<OfflineRegion>?) {
                    continuation.resume(offlineRegions)
                }

                override fun onError(error: String) {
                    continuation.resumeWithException(IllegalStateException(error))
                }
            })
        }
    }

    private suspend fun awaitCreateOfflineRegion(
        manager: OfflineManager,
        definition: OfflineTilePyramidRegionDefinition,
        metadata: ByteArray
    ): OfflineRegion {
        return suspendCancellableCoroutine { continuation ->
            manager.createOfflineRegion(definition, metadata, object : OfflineManager.CreateOfflineRegionCallback {
                override fun onCreate(offlineRegion: OfflineRegion) {
                    continuation.resume(offlineRegion)
                }

                override fun onError(error: String) {
                    continuation.resumeWithException(IllegalStateException(error))
                }
            })
        }
    }

    private suspend fun awaitDelete(region: OfflineRegion) {
        suspendCancellableCoroutine<Unit> { continuation ->
            region.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
                override fun onDelete() {
                    continuation.resume(Unit)
                }

                override fun onError(error: String?) {
                    // A null error still fails the coroutine; the exception message is then null.
                    continuation.resumeWithException(IllegalStateException(error))
                }
            })
        }
    }

    private suspend fun awaitStatus(region: OfflineRegion): OfflineRegionStatus? {
        return suspendCancellableCoroutine { continuation ->
            region.getStatus(object : OfflineRegion.OfflineRegionStatusCallback {
                override fun onStatus(status: OfflineRegionStatus?) {
                    continuation.resume(status)
                }

                override fun onError(error: String?) {
                    continuation.resumeWithException(IllegalStateException(error))
                }
            })
        }
    }

    companion object {
        private const val TAG = "OfflineMapRepository"
        private const val PREFS_NAME = "offline_map_preferences"
        private const val KEY_SELECTED_LAYER = "selected_layer"
        private const val LOCAL_STYLE_SERVER_PORT = 39471
        private const val CLUSTER_DISTANCE_METERS = 180.0
        private const val PADDING_METERS = 120.0
        private const val MIN_ZOOM = 14.0
        private const val MAX_ZOOM = 16.0

        @Volatile
        private var sharedLocalStyleServer: LocalMapStyleHttpServer? = null

        /**
         * Double-checked locking: the volatile field lets the fast path skip the lock, and the
         * second check inside the lock keeps a single server per process even when repositories
         * are created concurrently.
         */
        private fun obtainLocalStyleServer(context: Context): LocalMapStyleHttpServer {
            sharedLocalStyleServer?.let { return it }
            synchronized(this) {
                sharedLocalStyleServer?.let { return it }
                // The server is bound to the application context so it can outlive any one
                // repository.
                return LocalMapStyleHttpServer(context.applicationContext, LOCAL_STYLE_SERVER_PORT).also {
                    sharedLocalStyleServer = it
                }
            }
        }
    }
}
