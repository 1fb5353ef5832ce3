/*
 * Caches map tiles for offline use per project and layer through MapLibre offline regions, and
 * serves the style JSON those regions point at from a loopback HTTP server. Installation points
 * and their movement coordinates are grouped into clusters. Each cluster becomes a padded bounding
 * box with a stable key, and ensureProjectOfflineCaches reconciles existing regions against those
 * boxes by reusing, deleting or creating regions. Every region carries Gson-serialized metadata
 * linking it to a project, layer and key, which status queries parse to group regions and fold
 * their progress into per-layer states. OfflineManager calls run on the main dispatcher, and the
 * style server is one per process, opening its socket when a style URL is first requested.
 */
@file:JvmName("OfflineMapRepositoryKt")

package com.example.configuradorcameras

import android.content.Context
import android.util.Log
import com.example.configuradorcameras.models.InstallationPoint
import com.google.gson.Gson
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.BindException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.maplibre.android.MapLibre
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionStatus
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition

/**
 * Regions whose parsed metadata has a different version are skipped by isProjectLayerReady and by
 * the cache status queries, so they count as absent there.
 */
internal const val OFFLINE_MAP_CACHE_METADATA_VERSION = 7

/**
 * Gerencia as regiões offline do MapLibre dos projetos.
 */
class OfflineMapRepository(context: Context) {

    /**
     * The application context is kept so the repository holds no reference to an Activity passed
     * in.
     */
    private val appContext: Context = context.applicationContext
    /**
     * Stores only the selected layer id, under KEY_SELECTED_LAYER.
     */
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * One Gson instance both writes region metadata on creation and reads it back in
     * metadataOrNull, so both directions use the same mapping of OfflineMapRegionMetadata.
     */
    private val gson = Gson()
    /**
     * Every repository instance receives the same process-wide server from the companion, so they
     * all share one port and one accept thread.
     */
    private val localStyleServer: LocalMapStyleHttpServer = obtainLocalStyleServer(appContext)

    init {
        // MapLibre must be initialized before OfflineManager.getInstance is used by the methods
        // below.
        MapLibre.getInstance(appContext)
    }

    /**
     * Returns null when nothing has been saved yet, because the stored string then defaults to
     * null before fromId sees it.
     */
    fun getSelectedLayer(): OfflineMapLayer? = OfflineMapLayer.fromId(prefs.getString(KEY_SELECTED_LAYER, null))

    fun setSelectedLayer(layer: OfflineMapLayer) {
        // apply writes asynchronously, so a read right after this call still sees the new value in
        // memory.
        prefs.edit().putString(KEY_SELECTED_LAYER, layer.id).apply()
    }

    /** URI HTTP local do estilo da camada, servido pelo servidor de estilos local. */
    fun styleUriFor(layer: OfflineMapLayer): String = localStyleServer.styleUrlFor(layer)

    /**
     * Switches to the main dispatcher and delegates to ensureProjectOfflineCachesInMain; any
     * failure there comes back as a failed Result rather than a thrown exception.
     */
    suspend fun ensureProjectOfflineCaches(
        projectId: String,
        projectName: String,
        points: List<InstallationPoint>,
        layers: Set<OfflineMapLayer> = OfflineMapLayer.defaultPrefetchLayers
    ): Result<Unit> {
        return withContext(Dispatchers.Main.immediate) {
            ensureProjectOfflineCachesInMain(projectId, points, layers, projectName)
        }
    }

    /**
     * MapLibre's OfflineManager is driven from the main thread here; ensureProjectOfflineCaches
     * calls this on Dispatchers.Main.immediate.
     */
    private suspend fun ensureProjectOfflineCachesInMain(
        projectId: String,
        points: List<InstallationPoint>,
        layers: Set<OfflineMapLayer>,
        projectName: String?
    ): Result<Unit> {
        // A blank project id, no points or no layers returns success without listing, creating or
        // deleting any region.
        return runCatching {
            if (projectId.isBlank() || points.isEmpty() || layers.isEmpty()) {
                return@runCatching
            }

            // Specs are computed once and shared by every layer, so each layer gets the same set
            // of region keys and bounds.
            val regionSpecs = buildRegionSpecs(points)
            val offlineManager = OfflineManager.getInstance(appContext)
            // allRegions is a local mirror of the manager's regions, updated on each delete and
            // create so the per-layer filtering for later layers sees the current set.
            val allRegions = awaitOfflineRegions(offlineManager).orEmpty().toMutableList()

            Log.d(
                "OfflineMapRepository",
                "Preparando cache offline para projeto=$projectId com ${regionSpecs.size} região(ões), zoom=$MIN_ZOOM..$MAX_ZOOM e padding=${PADDING_METERS.roundToInt()}m."
            )

            for (layer in layers) {
                // Snapshot taken before the spec loop; regions created for this layer below are
                // not in it, so the final sweep cannot delete them.
                val layerRegions = allRegions
                    .filter { region -> metadataOrNull(region)?.belongsTo(projectId, layer) == true }
                val desiredRegionKeys = regionSpecs.mapTo(mutableSetOf()) { it.regionKey }

                for (spec in regionSpecs) {
                    val existingCandidates = layerRegions.filter { region ->
                        metadataOrNull(region)?.regionKey == spec.regionKey
                    }
                    // Only the first candidate whose metadata passes isReusableFor for this
                    // project, layer, key, bounds and zoom range is kept.
                    val reusable = existingCandidates.firstOrNull { region ->
                        metadataOrNull(region)?.isReusableFor(
                            projectId,
                            layer,
                            spec.regionKey,
                            spec.bounds,
                            MIN_ZOOM,
                            MAX_ZOOM
                        ) == true
                    }

                    // Every other region with the same key is deleted, whether a duplicate or one
                    // whose stored bounds or zooms no longer match; these keys are in
                    // desiredRegionKeys, so the final sweep does not touch them again.
                    existingCandidates
                        .filter { region -> reusable == null || region.id != reusable.id }
                        .forEach { region ->
                            awaitDelete(region)
                            allRegions.removeAll { it.id == region.id }
                        }

                    if (reusable != null) {
                        // A reused region is set active again so an interrupted download resumes;
                        // no new region is created for this spec.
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
                    // The style URL points to the local server, and pixel ratio follows the screen
                    // density, so tiles are fetched for the device's resolution.
                    val definition = OfflineTilePyramidRegionDefinition(
                        /* styleURL = */ styleUriFor(layer),
                        /* bounds = */ spec.bounds,
                        /* minZoom = */ MIN_ZOOM,
                        /* maxZoom = */ MAX_ZOOM,
                        /* pixelRatio = */ appContext.resources.displayMetrics.density
                    )
                    // The metadata JSON is stored as UTF-8 bytes, the same encoding metadataOrNull
                    // decodes with.
                    val createdRegion = awaitCreateOfflineRegion(
                        offlineManager,
                        definition,
                        gson.toJson(metadata).toByteArray(Charsets.UTF_8)
                    )
                    // A new region starts its download only once it is set active.
                    createdRegion.setDownloadState(OfflineRegion.STATE_ACTIVE)
                    allRegions += createdRegion
                }

                // Regions of this layer whose key is no longer among the project's specs are removed.
                val layerRegionsToDelete = layerRegions.filter { region ->
                    metadataOrNull(region)?.regionKey !in desiredRegionKeys
                }
                // Example: if a point was removed and its cluster key vanished from the specs,
                // that cluster's old region for this layer is deleted here.
                layerRegionsToDelete.forEach { region ->
                    awaitDelete(region)
                    allRegions.removeAll { it.id == region.id }
                }
            }
        }
    }

    suspend fun clearAllRegions(): Result<Int> {
        // Deletes every region known to the OfflineManager, not just those of one project, and
        // returns how many there were.
        return withContext(Dispatchers.Main.immediate) {
            runCatching {
                val manager = OfflineManager.getInstance(appContext)
                // Deletions run one after another; if one fails, the rest are skipped and the
                // Result holds the error.
                val regions = awaitOfflineRegions(manager).orEmpty()
                regions.forEach { region ->
                    awaitDelete(region)
                }
                regions.size
            }
        }
    }

    /**
     * True only when at least one region of this project and layer with the current metadata
     * version exists and every such region reports a complete status.
     */
    suspend fun isProjectLayerReady(projectId: String, layer: OfflineMapLayer): Boolean {
        return withContext(Dispatchers.Main.immediate) {
            val manager = OfflineManager.getInstance(appContext)
            val regions = awaitOfflineRegions(manager).orEmpty()
            val projectRegions = regions.filter { metadataOrNull(it)?.belongsTo(projectId, layer) == true && metadataOrNull(it)?.version == OFFLINE_MAP_CACHE_METADATA_VERSION }
            if (projectRegions.isEmpty()) {
                false
            } else {
                // Statuses are awaited one by one; all stops at the first region that is not
                // complete.
                projectRegions.all { region ->
                    awaitStatus(region)?.isComplete == true
                }
            }
        }
    }

    suspend fun getProjectCacheStatuses(projectIds: Set<String>): Map<String, ProjectOfflineMapCacheStatus> {
        return withContext(Dispatchers.Main.immediate) {
            loadProjectCacheStatuses(projectIds)
        }
    }

    /**
     * Must run on the main dispatcher, as getProjectCacheStatuses ensures; the async children
     * inherit it and interleave at their suspension points rather than running in parallel
     * threads.
     */
    private suspend fun loadProjectCacheStatuses(
        projectIds: Set<String>,
    ): Map<String, ProjectOfflineMapCacheStatus> {
        if (projectIds.isEmpty()) return emptyMap()

        val manager = OfflineManager.getInstance(appContext)
        val regions = awaitOfflineRegions(manager).orEmpty()
        val entries =
            coroutineScope {
                // A region is dropped when its metadata cannot be parsed, has another version,
                // names an unknown layer or belongs to a project not asked for.
                regions
                    .mapNotNull { region ->
                        val metadata =
                            metadataOrNull(region) ?: return@mapNotNull null
                        if (metadata.version != OFFLINE_MAP_CACHE_METADATA_VERSION) return@mapNotNull null
                        val layer = OfflineMapLayer.findById(metadata.layerId) ?: return@mapNotNull null
                        if (metadata.projectId !in projectIds) return@mapNotNull null
                        async {
                            Triple(metadata.projectId, layer, toLayerCacheStatus(region, layer))
                        }
                    }.awaitAll()
            }

        // Regions are grouped by the pair of project id and layer, and each group is folded into
        // one status by aggregateLayerStatuses.
        val statusesByProjectAndLayer =
            entries
                .groupBy { it.first to it.second }
                .mapValues { (_, values) ->
                    aggregateLayerStatuses(values.first().second, values.map { it.third })
                }

        Log.d(
            "OfflineMapRepository",
            "Status de cache consultado para ${projectIds.size} projeto(s): ${entries.size} região(ões) encontradas.",
        )

        // Every requested id gets an entry, even without regions; only layers in
        // defaultPrefetchLayers appear, each with NOT_STARTED when it has no matching regions.
        return projectIds.associateWith { projectId ->
            ProjectOfflineMapCacheStatus(
                projectId = projectId,
                layerStatuses =
                    OfflineMapLayer.defaultPrefetchLayers.associateWith { layer ->
                        statusesByProjectAndLayer[projectId to layer] ?: OfflineMapLayerCacheStatus(
                            layer = layer,
                            state = OfflineMapCacheState.NOT_STARTED,
                        )
                    },
            )
        }
    }

    /**
     * Each point contributes its own coordinate as the anchor plus every movement coordinate, and
     * sorting by point code makes the grouping order stable across calls.
     */
    private fun buildRegionSpecs(points: List<InstallationPoint>): List<OfflineMapRegionSpec> {
        val pointAreas = points.map { point ->
            val coordinates = buildList {
                add(LatLng(point.latitude, point.longitude))
                point.movements.forEach { movement ->
                    add(LatLng(movement.latitude, movement.longitude))
                }
            }
            // When the point code is blank, the point id stands in as the code used for sorting
            // and for the region key.
            PointCacheArea(
                pointCode = point.code.ifBlank { point.id },
                anchor = coordinates.first(),
                coordinates = coordinates
            )
        }.sortedWith(PointCodeComparator<PointCacheArea>())

        // Greedy clustering: a point joins the first group holding any anchor within
        // CLUSTER_DISTANCE_METERS, otherwise it starts a new group; a point near two groups joins
        // only the first, and groups are not merged afterwards.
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

        // The index feeds the key only when every code in the group is blank, so such keys depend
        // on group order.
        return groups.mapIndexed { index, group ->
            OfflineMapRegionSpec(
                regionKey = buildRegionKey(group.map { it.pointCode }, index),
                bounds = buildBounds(group.flatMap { it.coordinates })
            )
        }
    }

    /**
     * Pads the bounding box of all coordinates by PADDING_METERS on each side, converting meters
     * to degrees at the mean latitude.
     */
    private fun buildBounds(coordinates: List<LatLng>): LatLngBounds {
        if (coordinates.isEmpty()) {
            // buildRegionSpecs always passes at least the anchor of each point in a group; any
            // other empty input fails here.
            throw IllegalArgumentException("Coordenadas de mapa offline ausentes.")
        }

        val latitudes = coordinates.map { it.latitude }
        val longitudes = coordinates.map { it.longitude }
        val centerLatitude = latitudes.average()
        val latitudePadding = metersToLatitudeDegrees(PADDING_METERS)
        val longitudePadding = metersToLongitudeDegrees(PADDING_METERS, centerLatitude)

        // Example at the equator: 120 m is about 0.001078 degrees, so a single point at (0, 0)
        // yields bounds from about -0.001078 to 0.001078 in both latitude and longitude.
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
     * Example: codes " B2" and "A1" give the key "A1|B2" in either input order; keys longer than
     * 180 characters are replaced by "cluster-" plus the hash code of the joined string.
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

    /**
     * Uses a constant 111,320 meters per degree of latitude.
     */
    private fun metersToLatitudeDegrees(meters: Double): Double = meters / 111_320.0

    /**
     * A degree of longitude shrinks with the cosine of latitude; the cosine is held at 0.01 or
     * more so the divisor stays at least 1,113.2. Example: at 60 degrees, 120 m is about 0.002156
     * degrees.
     */
    private fun metersToLongitudeDegrees(meters: Double, latitude: Double): Double {
        val latRadians = Math.toRadians(latitude)
        val denominator = 111_320.0 * cos(latRadians).coerceAtLeast(0.01)
        return meters / denominator
    }

    /**
     * Flat equirectangular approximation using the mean latitude for the longitude scale, meant
     * for the short distances compared against CLUSTER_DISTANCE_METERS.
     */
    private fun distanceMeters(first: LatLng, second: LatLng): Double {
        val averageLatitude = (first.latitude + second.latitude) / 2.0
        val metersPerLongitudeDegree = 111_320.0 * cos(Math.toRadians(averageLatitude)).coerceAtLeast(0.01)
        val deltaLatMeters = (first.latitude - second.latitude) * 111_320.0
        val deltaLngMeters = (first.longitude - second.longitude) * metersPerLongitudeDegree
        return sqrt((deltaLatMeters * deltaLatMeters) + (deltaLngMeters * deltaLngMeters))
    }

    private fun metadataOrNull(region: OfflineRegion): OfflineMapRegionMetadata? {
        // Any parse failure, including metadata that is not this JSON shape, yields null, and such
        // regions are then ignored by every filter here.
        return runCatching {
            gson.fromJson(region.metadata.toString(Charsets.UTF_8), OfflineMapRegionMetadata::class.java)
        }.getOrNull()
    }

    /**
     * Maps one region's status to a cache state; a missing status becomes PREPARING and any
     * exception becomes ERROR carrying its message.
     */
    private suspend fun toLayerCacheStatus(region: OfflineRegion, layer: OfflineMapLayer): OfflineMapLayerCacheStatus {
        return try {
            var status = awaitStatus(region) ?: return OfflineMapLayerCacheStatus(layer, OfflineMapCacheState.PREPARING)
            // An incomplete region that is not active is set active again and its status reread,
            // so the state reported reflects the resumed download.
            if (!status.isComplete && status.downloadState != OfflineRegion.STATE_ACTIVE) {
                region.setDownloadState(OfflineRegion.STATE_ACTIVE)
                status = awaitStatus(region) ?: status
            }
            val completed = status.completedResourceCount
            val required = status.requiredResourceCount
            val hasProgress = completed > 0 || status.completedTileCount > 0 || status.completedResourceSize > 0 || status.completedTileSize > 0
            // Example: 200 of 200 required resources gives READY even if isComplete is false; any
            // status that is not READY yields DOWNLOADING.
            val state = when {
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

    /**
     * Folds the per-region statuses of one project and layer into one, summing the resource counts
     * and treating the count as precise only when every region reports it so.
     */
    private fun aggregateLayerStatuses(
        layer: OfflineMapLayer,
        regionStatuses: List<OfflineMapLayerCacheStatus>
    ): OfflineMapLayerCacheStatus {
        if (regionStatuses.isEmpty()) {
            return OfflineMapLayerCacheStatus(layer = layer, state = OfflineMapCacheState.NOT_STARTED)
        }
        val completed = regionStatuses.sumOf { it.completedResources }
        val required = regionStatuses.sumOf { it.requiredResources }
        val preciseRequired = regionStatuses.all { it.requiredResourceCountPrecise }
        // STATE_ACTIVE wins when any region is active; otherwise the first non-null download state
        // is taken.
        val downloadState = when {
            regionStatuses.any { it.downloadState == OfflineRegion.STATE_ACTIVE } -> OfflineRegion.STATE_ACTIVE
            else -> regionStatuses.firstNotNullOfOrNull { it.downloadState }
        }
        // Distinct error messages are joined with " | "; with none, the field stays null.
        val errorMessage = regionStatuses.mapNotNull { it.errorMessage }.distinct().joinToString(" | ").takeIf { it.isNotBlank() }
        val anyReady = regionStatuses.any { it.state == OfflineMapCacheState.READY }
        val anyDownloading = regionStatuses.any { it.state == OfflineMapCacheState.DOWNLOADING || it.state == OfflineMapCacheState.PREPARING }
        val anyError = regionStatuses.any { it.state == OfflineMapCacheState.ERROR }
        // Example: one READY and one ERROR region give DOWNLOADING, because a ready region is
        // checked before errors; only all READY gives READY.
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

    /**
     * Each await helper bridges a MapLibre callback to a suspension; the callback classes resume
     * only while the coroutine is active, so a reply after cancellation is dropped.
     */
    private suspend fun awaitOfflineRegions(manager: OfflineManager): Array<OfflineRegion>? {
        return suspendCancellableCoroutine { continuation ->
            manager.listOfflineRegions(ListOfflineRegionsCallback(continuation))
        }
    }

    private suspend fun awaitCreateOfflineRegion(
        manager: OfflineManager,
        definition: OfflineTilePyramidRegionDefinition,
        metadata: ByteArray
    ): OfflineRegion {
        return suspendCancellableCoroutine { continuation ->
            manager.createOfflineRegion(definition, metadata, CreateOfflineRegionCallback(continuation))
        }
    }

    private suspend fun awaitDelete(region: OfflineRegion) {
        suspendCancellableCoroutine<Unit> { continuation ->
            region.delete(DeleteOfflineRegionCallback(continuation))
        }
    }

    private suspend fun awaitStatus(region: OfflineRegion): OfflineRegionStatus? {
        return suspendCancellableCoroutine { continuation ->
            region.getStatus(OfflineRegionStatusCallback(continuation))
        }
    }

    companion object {
        /**
         * The log calls in this file pass the same text as a literal rather than this constant.
         */
        private const val TAG = "OfflineMapRepository"
        private const val PREFS_NAME = "offline_map_preferences"
        private const val KEY_SELECTED_LAYER = "selected_layer"
        private const val LOCAL_STYLE_SERVER_PORT = 39471
        /**
         * Points whose anchors lie within this distance of any member of a group share one offline
         * region.
         */
        private const val CLUSTER_DISTANCE_METERS = 180.0
        private const val PADDING_METERS = 120.0
        /**
         * Every region covers zoom 14 through 16; these values are also passed to isReusableFor
         * and stored in the metadata.
         */
        private const val MIN_ZOOM = 14.0
        private const val MAX_ZOOM = 16.0

        /**
         * Volatile lets the unsynchronized first check see a server published by another thread.
         */
        @Volatile
        private var sharedLocalStyleServer: LocalMapStyleHttpServer? = null

        /**
         * Double-checked locking: the second check inside the lock stops two threads from each
         * creating a server.
         */
        private fun obtainLocalStyleServer(context: Context): LocalMapStyleHttpServer {
            sharedLocalStyleServer?.let { return it }
            synchronized(this) {
                sharedLocalStyleServer?.let { return it }
                // Creating the server does not open a socket; that happens later in ensureStarted.
                return LocalMapStyleHttpServer(context.applicationContext, LOCAL_STYLE_SERVER_PORT).also {
                    sharedLocalStyleServer = it
                }
            }
        }
    }
}

/**
 * Anchor is the point's own coordinate, used for clustering; coordinates also hold the movements
 * and feed the bounds.
 */
internal data class PointCacheArea(
    val pointCode: String,
    val anchor: LatLng,
    val coordinates: List<LatLng>
)

/**
 * Orders areas by point code with plain string comparison, so "P10" sorts before "P2".
 */
internal class PointCodeComparator<T> : Comparator<PointCacheArea> {
    override fun compare(a: PointCacheArea, b: PointCacheArea): Int =
        compareValues(a.pointCode, b.pointCode)
}

/**
 * Bridges listOfflineRegions; a null array is passed through and callers replace it with an empty
 * list.
 */
internal class ListOfflineRegionsCallback(
    private val continuation: CancellableContinuation<Array<OfflineRegion>?>,
) : OfflineManager.ListOfflineRegionsCallback {
    override fun onList(offlineRegions: Array<OfflineRegion>?) {
        if (continuation.isActive) continuation.resume(offlineRegions)
    }

    override fun onError(error: String) {
        if (continuation.isActive) continuation.resumeWithException(IllegalStateException(error))
    }
}

/**
 * Bridges createOfflineRegion; an error string becomes an IllegalStateException thrown from the
 * suspended call.
 */
internal class CreateOfflineRegionCallback(
    private val continuation: CancellableContinuation<OfflineRegion>,
) : OfflineManager.CreateOfflineRegionCallback {
    override fun onCreate(offlineRegion: OfflineRegion) {
        if (continuation.isActive) continuation.resume(offlineRegion)
    }

    override fun onError(error: String) {
        if (continuation.isActive) {
            continuation.resumeWithException(IllegalStateException(error))
        }
    }
}

/**
 * Bridges region deletion; the deleting caller resumes only after MapLibre confirms or reports an
 * error.
 */
internal class DeleteOfflineRegionCallback(
    private val continuation: CancellableContinuation<Unit>,
) : OfflineRegion.OfflineRegionDeleteCallback {
    override fun onDelete() {
        if (continuation.isActive) continuation.resume(Unit)
    }

    override fun onError(error: String) {
        if (continuation.isActive) {
            continuation.resumeWithException(IllegalStateException(error))
        }
    }
}

/**
 * Bridges status queries; a null error message is replaced with a fixed text so the exception
 * always has one.
 */
internal class OfflineRegionStatusCallback(
    private val continuation: CancellableContinuation<OfflineRegionStatus?>,
) : OfflineRegion.OfflineRegionStatusCallback {
    override fun onStatus(status: OfflineRegionStatus?) {
        if (continuation.isActive) continuation.resume(status)
    }

    override fun onError(error: String?) {
        if (continuation.isActive) {
            continuation.resumeWithException(
                IllegalStateException(error ?: "Falha ao consultar cache offline."),
            )
        }
    }
}

/**
 * Minimal HTTP server that answers style requests from the bundled assets, one connection at a
 * time on a single background thread.
 */
internal class LocalMapStyleHttpServer(
    private val context: Context,
    private val port: Int
) {
    /**
     * Volatile so a check made outside the lock still sees the socket set inside ensureStarted.
     */
    @Volatile
    private var serverSocket: ServerSocket? = null

    /**
     * Starting happens here on demand, so the first URL request opens the socket; a bind failure
     * surfaces from this call.
     */
    fun styleUrlFor(layer: OfflineMapLayer): String {
        ensureStarted()
        return "http://127.0.0.1:$port/styles/${layer.id}.json"
    }

    /**
     * Synchronized so concurrent first calls bind the port only once; an open socket is reused as
     * is.
     */
    @Synchronized
    private fun ensureStarted() {
        val existingSocket = serverSocket
        if (existingSocket?.isClosed == false) {
            return
        }

        val currentSocket = try {
            // Binding to the loopback address with a backlog of 8 keeps the server reachable only
            // from this device.
            ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"))
        } catch (error: BindException) {
            throw IllegalStateException(
                "Falha ao iniciar servidor local de estilos na porta fixa $port.",
                error
            )
        }
        serverSocket = currentSocket
        // Clients are handled inline on this thread, so a slow client delays the next until the 5
        // second read timeout; closing the socket makes accept throw SocketException and ends the
        // loop.
        Thread {
            while (!currentSocket.isClosed) {
                val clientSocket = try {
                    currentSocket.accept()
                } catch (_: SocketException) {
                    break
                } catch (error: Exception) {
                    Log.e("OfflineMapRepository", "Falha ao aceitar conexão do servidor local de estilos.", error)
                    break
                }
                handleClient(clientSocket)
            }
        }.apply {
            // Daemon, so this thread does not keep the process alive on its own.
            isDaemon = true
            name = "offline-map-style-server"
        }.start()
    }

    private fun handleClient(client: Socket) {
        try {
            // A client that sends nothing makes readLine time out after 5 seconds, and the
            // exception is logged below.
            client.soTimeout = 5_000
            val input = BufferedReader(InputStreamReader(client.getInputStream(), Charsets.UTF_8))
            val requestLine = input.readLine().orEmpty()
            // Example: "GET /styles/osm.json HTTP/1.1" splits into method GET and path
            // /styles/osm.json; a missing part becomes an empty string.
            val parts = requestLine.split(' ')
            val method = parts.getOrNull(0).orEmpty()
            val path = parts.getOrNull(1).orEmpty()

            // Skip the request headers up to the blank line.
            do {
                // Headers are read and thrown away so the request is fully consumed before the
                // response goes out.
                val header = input.readLine()
            } while (header != null && header.isNotBlank())

            if (method != "GET" && method != "HEAD") {
                writeResponse(client, "405 Method Not Allowed", ByteArray(0))
                return
            }

            // Only these two exact paths are served; any other path, including one with a query
            // string, gets 404.
            val assetName = when (path) {
                "/styles/google_hybrid.json" -> "offline_map_styles/google_hybrid.json"
                "/styles/osm.json" -> "offline_map_styles/osm.json"
                else -> null
            }

            if (assetName == null) {
                writeResponse(client, "404 Not Found", ByteArray(0))
                return
            }

            // The asset is read whole into memory for each request.
            val bytes = context.assets.open(assetName).use { it.readBytes() }
            writeResponse(
                socket = client,
                status = "200 OK",
                body = if (method == "HEAD") ByteArray(0) else bytes,
                contentLength = bytes.size
            )
        } catch (error: Exception) {
            Log.w("OfflineMapRepository", "Falha ao responder requisição do servidor local de estilos.", error)
        } finally {
            // The client socket is closed even after a failure; errors from closing are ignored.
            runCatching { client.close() }
        }
    }

    private fun writeResponse(
        socket: Socket,
        status: String,
        body: ByteArray,
        contentLength: Int = body.size
    ) {
        // Closing the buffered stream via use also closes the socket's output stream and with it
        // the socket, matching the Connection: close header.
        BufferedOutputStream(socket.getOutputStream()).use { output ->
            val headers = buildString {
                append("HTTP/1.1 ")
                append(status)
                append("\r\n")
                // Every response, errors included, is labelled as UTF-8 JSON, even when the body
                // is empty.
                append("Content-Type: application/json; charset=utf-8\r\n")
                append("Content-Length: ")
                append(contentLength)
                append("\r\n")
                append("Connection: close\r\n")
                append("\r\n")
            }
            output.write(headers.toByteArray(Charsets.UTF_8))
            if (body.isNotEmpty()) {
                output.write(body)
            }
            output.flush()
        }
    }
}
