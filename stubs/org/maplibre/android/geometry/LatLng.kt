// Stand-in for org.maplibre.android.geometry.LatLng of the MapLibre Android SDK (a plain
// latitude/longitude pair), used because the SDK's native renderer cannot load under Robolectric.
package org.maplibre.android.geometry

/**
 * No range check here, unlike the SDK, which rejects a latitude outside -90 to 90.
 */
data class LatLng(val latitude: Double, val longitude: Double)
