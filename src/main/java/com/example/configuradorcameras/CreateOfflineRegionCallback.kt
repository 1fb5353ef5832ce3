package com.example.configuradorcameras

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion

/**
 * Bridges the MapLibre create callback to a suspended coroutine; a cancelled or already resumed
 * continuation is left untouched, so late callbacks are ignored.
 */
internal class CreateOfflineRegionCallback(
    private val continuation: CancellableContinuation<OfflineRegion>,
) : OfflineManager.CreateOfflineRegionCallback {
    override fun onCreate(offlineRegion: OfflineRegion) {
        if (continuation.isActive) continuation.resume(offlineRegion)
    }

    /**
     * The error text becomes an IllegalStateException thrown from the awaiting call.
     */
    override fun onError(error: String) {
        if (continuation.isActive) {
            continuation.resumeWithException(IllegalStateException(error))
        }
    }
}
