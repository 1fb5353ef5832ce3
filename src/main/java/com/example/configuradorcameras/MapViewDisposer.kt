/*
 * Cleanup for a composition effect that stops observing the lifecycle and then destroys the map
 * view.
 */
package com.example.configuradorcameras

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import org.maplibre.android.maps.MapView

internal class MapViewDisposer(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val mapView: MapView
) : DisposableEffectResult {
    override fun dispose() {
        // Removing the observer first means no later lifecycle event reaches the destroyed map.
        lifecycle.removeObserver(observer)
        mapView.onDestroy()
    }
}
