package com.example.configuradorcameras

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import org.maplibre.android.offline.OfflineRegion

/**
 * Resumes with Unit once deletion finishes; callbacks arriving after cancellation are dropped by
 * the isActive checks.
 */
internal class DeleteOfflineRegionCallback(
    private val continuation: CancellableContinuation<Unit>,
) : OfflineRegion.OfflineRegionDeleteCallback {
    override fun onDelete() {
        if (continuation.isActive) continuation.resume(Unit)
    }

    /**
     * Deletion failures surface as IllegalStateException carrying MapLibre's message.
     */
    override fun onError(error: String) {
        if (continuation.isActive) {
            continuation.resumeWithException(IllegalStateException(error))
        }
    }
}
