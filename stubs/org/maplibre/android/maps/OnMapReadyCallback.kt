// Stand-in for org.maplibre.android.maps.OnMapReadyCallback of the MapLibre Android SDK, used
// because the SDK's native renderer cannot load under Robolectric.
package org.maplibre.android.maps

fun interface OnMapReadyCallback {
    fun onMapReady(mapLibreMap: MapLibreMap)
}
