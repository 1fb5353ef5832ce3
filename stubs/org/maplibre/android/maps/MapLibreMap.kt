// Stand-in for org.maplibre.android.maps.MapLibreMap of the MapLibre Android SDK, used because
// the SDK's native renderer cannot load under Robolectric. It keeps the style and the markers the
// screen sets, but renders nothing, so camera moves have no visible effect.
package org.maplibre.android.maps

import org.maplibre.android.annotations.Marker
import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.camera.CameraUpdate

class MapLibreMap internal constructor() {
    private val markers = mutableListOf<Marker>()
    private var style: Style? = null
    private var onMarkerClickListener: OnMarkerClickListener? = null

    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    /** The style counts as loaded at once, since no style JSON or tiles are fetched. */
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        val loadedStyle = builder.build()
        style = loadedStyle
        // The SDK calls back later, once the style has loaded; here the callback runs inside
        // setStyle.
        callback.onStyleLoaded(loadedStyle)
    }

    fun moveCamera(update: CameraUpdate) {
        // Nothing is rendered, so there is no camera to move.
    }

    fun addMarker(markerOptions: MarkerOptions): Marker {
        val marker = markerOptions.marker
        markers.add(marker)
        return marker
    }

    /** Removes every marker, as the SDK does for all annotations. */
    fun clear() {
        markers.clear()
    }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        // Kept but never called, since nothing is drawn to tap; the SDK calls it when a marker is
        // tapped.
        onMarkerClickListener = listener
    }
}
