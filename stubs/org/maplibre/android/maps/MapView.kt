// Stand-in for org.maplibre.android.maps.MapView of the MapLibre Android SDK, whose native
// renderer cannot load under Robolectric. It is a plain FrameLayout that draws only a grey
// background; the lifecycle calls have nothing to start or stop.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

/**
 * Has no AttributeSet constructor, so unlike the SDK's MapView it cannot be inflated from XML.
 */
class MapView(context: Context) : FrameLayout(context) {
    private val mapLibreMap = MapLibreMap()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var destroyed = false

    init {
        setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF))
    }

    fun onCreate(savedInstanceState: Bundle?) {
    }

    fun onStart() {
    }

    fun onResume() {
    }

    fun onPause() {
    }

    fun onStop() {
    }

    fun onLowMemory() {
    }

    /** After onDestroy, pending map callbacks are dropped, as the SDK does. */
    fun onDestroy() {
        destroyed = true
        mainHandler.removeCallbacksAndMessages(null)
    }

    /** Like the SDK, the map is handed over later on the main thread, never inside this call. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        mainHandler.post {
            if (!destroyed) {
                callback.onMapReady(mapLibreMap)
            }
        }
    }
}
