package com.example.configuradorcameras

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionStatus

/**
 * Status can be null and is forwarded as is.
 */
internal class OfflineRegionStatusCallback(
    private val continuation: CancellableContinuation<OfflineRegionStatus?>,
) : OfflineRegion.OfflineRegionStatusCallback {
    override fun onStatus(status: OfflineRegionStatus?) {
        if (continuation.isActive) continuation.resume(status)
    }

    /**
     * The error text itself may be null, so a fixed Portuguese message is substituted before
     * wrapping it in IllegalStateException.
     */
    override fun onError(error: String?) {
        if (continuation.isActive) {
            continuation.resumeWithException(
                IllegalStateException(error ?: "Falha ao consultar cache offline."),
            )
        }
    }
}
