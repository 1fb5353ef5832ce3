// Stand-in for org.maplibre.android.maps.Style of the MapLibre Android SDK, used because the
// SDK's native renderer cannot load under Robolectric. A style only keeps the URI it came from;
// the style JSON is not read, since nothing is drawn.
package org.maplibre.android.maps

class Style internal constructor(val uri: String) {

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    class Builder {
        private var uri: String = ""

        fun fromUri(uri: String): Builder {
            this.uri = uri
            return this
        }

        internal fun build(): Style = Style(uri)
    }
}
