// Stand-in for org.maplibre.android.camera.CameraUpdateFactory of the MapLibre Android SDK, used
// because the SDK's native renderer cannot load under Robolectric. The updates only carry their
// arguments, since the stand-in map renders nothing.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds

object CameraUpdateFactory {
    private class LatLngZoomUpdate(val latLng: LatLng, val zoom: Double) : CameraUpdate

    private class LatLngBoundsUpdate(val bounds: LatLngBounds, val padding: Int) : CameraUpdate

    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double): CameraUpdate = LatLngZoomUpdate(latLng, zoom)

    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int): CameraUpdate = LatLngBoundsUpdate(bounds, padding)
}
