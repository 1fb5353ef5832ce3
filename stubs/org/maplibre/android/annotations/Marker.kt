// Stand-in for org.maplibre.android.annotations.Marker of the MapLibre Android SDK, used because
// the SDK's native renderer cannot load under Robolectric.
package org.maplibre.android.annotations

import org.maplibre.android.geometry.LatLng

class Marker internal constructor(val position: LatLng?, val title: String?)
