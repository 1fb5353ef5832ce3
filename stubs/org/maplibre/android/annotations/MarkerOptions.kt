// Stand-in for org.maplibre.android.annotations.MarkerOptions of the MapLibre Android SDK, used
// because the SDK's native renderer cannot load under Robolectric.
package org.maplibre.android.annotations

import org.maplibre.android.geometry.LatLng

class MarkerOptions {
    private var position: LatLng? = null
    private var title: String? = null

    fun position(position: LatLng): MarkerOptions {
        this.position = position
        return this
    }

    fun title(title: String?): MarkerOptions {
        this.title = title
        return this
    }

    /** The marker these options describe; MapLibreMap.addMarker adds it. */
    internal val marker: Marker
        get() = Marker(position, title)
}
