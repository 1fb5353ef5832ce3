package com.example.configuradorcameras

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion

/**
 * The list may arrive as null; it is passed through unchanged, so callers must handle null as well
 * as empty.
 */
internal class ListOfflineRegionsCallback(
    private val continuation: CancellableContinuation<Array<OfflineRegion>?>,
) : OfflineManager.ListOfflineRegionsCallback {
    override fun onList(offlineRegions: Array<OfflineRegion>?) {
        if (continuation.isActive) continuation.resume(offlineRegions)
    }

    /**
     * Skipped when the coroutine is no longer active, so an error after cancellation is lost.
     */
    override fun onError(error: String) {
        if (continuation.isActive) continuation.resumeWithException(IllegalStateException(error))
    }
}
