// Stand-in for org.maplibre.android.MapLibre of the MapLibre Android SDK, whose native renderer
// cannot load under Robolectric. It only keeps the application context it was started with.
package org.maplibre.android

import android.content.Context

class MapLibre private constructor(val applicationContext: Context) {

    companion object {
        @Volatile
        private var instance: MapLibre? = null

        /**
         * One instance per application: a new application context (as each Robolectric test
         * brings) gets a new instance, so nothing carries over from an earlier application.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MapLibre {
            val appContext = context.applicationContext
            instance?.takeIf { it.applicationContext === appContext }?.let { return it }
            return MapLibre(appContext).also { instance = it }
        }
    }
}
