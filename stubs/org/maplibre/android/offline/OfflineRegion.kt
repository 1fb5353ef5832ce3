// Stand-in for org.maplibre.android.offline.OfflineRegion of the MapLibre Android SDK, used
// because the SDK's native renderer cannot load under Robolectric. No tiles are fetched: a region
// reports itself complete, with zero resources, once its download state has been set active.
package org.maplibre.android.offline

class OfflineRegion internal constructor(
    val id: Long,
    val metadata: ByteArray,
    private val manager: OfflineManager
) {
    private var downloadState = STATE_INACTIVE
    private var activated = false

    interface OfflineRegionStatusCallback {
        fun onStatus(status: OfflineRegionStatus?)

        fun onError(error: String?)
    }

    interface OfflineRegionDeleteCallback {
        fun onDelete()

        fun onError(error: String)
    }

    /**
     * No observer is told of the change, unlike the SDK, whose regions report progress through
     * setObserver; callers must poll getStatus.
     */
    fun setDownloadState(state: Int) {
        downloadState = state
        if (state == STATE_ACTIVE) {
            activated = true
        }
    }

    /** Answers at once with the current state; callbacks run on the calling thread. */
    fun getStatus(callback: OfflineRegionStatusCallback) {
        callback.onStatus(
            OfflineRegionStatus(
                downloadState = downloadState,
                completedResourceCount = 0,
                completedResourceSize = 0,
                completedTileCount = 0,
                completedTileSize = 0,
                requiredResourceCount = 0,
                isRequiredResourceCountPrecise = activated,
                isComplete = activated
            )
        )
    }

    /** Removes the region from its manager; a region that is already gone reports an error. */
    fun delete(callback: OfflineRegionDeleteCallback) {
        if (manager.removeRegion(this)) {
            callback.onDelete()
        } else {
            callback.onError("This region has already been deleted.")
        }
    }

    companion object {
        const val STATE_INACTIVE = 0
        const val STATE_ACTIVE = 1
    }
}
