// Stand-in for org.maplibre.android.offline.OfflineTilePyramidRegionDefinition of the MapLibre
// Android SDK: the style, box and zoom range of an offline region. Used because the SDK's native
// renderer cannot load under Robolectric.
package org.maplibre.android.offline

import org.maplibre.android.geometry.LatLngBounds

class OfflineTilePyramidRegionDefinition(
    val styleURL: String?,
    val bounds: LatLngBounds?,
    val minZoom: Double,
    val maxZoom: Double,
    val pixelRatio: Float
)
