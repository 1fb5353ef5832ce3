// Stand-in for org.maplibre.android.offline.OfflineManager of the MapLibre Android SDK, used
// because the SDK's native renderer cannot load under Robolectric. It keeps the regions it creates
// in memory, so listing and deleting work on them; no tiles are fetched (see OfflineRegion).
package org.maplibre.android.offline

import android.content.Context

class OfflineManager private constructor(private val applicationContext: Context) {
    private val regions = mutableListOf<OfflineRegion>()
    private var nextRegionId = 1L

    interface ListOfflineRegionsCallback {
        fun onList(offlineRegions: Array<OfflineRegion>?)

        fun onError(error: String)
    }

    interface CreateOfflineRegionCallback {
        fun onCreate(offlineRegion: OfflineRegion)

        fun onError(error: String)
    }

    /** Answers at once with the regions in creation order; callbacks run on the calling thread. */
    @Synchronized
    fun listOfflineRegions(callback: ListOfflineRegionsCallback) {
        callback.onList(regions.toTypedArray())
    }

    /**
     * Stores a new inactive region with the next id and hands it to the callback. The definition
     * is not used, since nothing is downloaded.
     */
    @Synchronized
    fun createOfflineRegion(
        definition: OfflineTilePyramidRegionDefinition,
        metadata: ByteArray,
        callback: CreateOfflineRegionCallback
    ) {
        val region = OfflineRegion(nextRegionId++, metadata, this)
        regions.add(region)
        callback.onCreate(region)
    }

    @Synchronized
    internal fun removeRegion(region: OfflineRegion): Boolean = regions.remove(region)

    companion object {
        @Volatile
        private var instance: OfflineManager? = null

        /**
         * One manager per application: a new application context (as each Robolectric test
         * brings) starts with no regions, so no state carries over between tests.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): OfflineManager {
            val appContext = context.applicationContext
            instance?.takeIf { it.applicationContext === appContext }?.let { return it }
            return OfflineManager(appContext).also { instance = it }
        }
    }
}
