// Stand-in for org.maplibre.android.geometry.LatLngBounds of the MapLibre Android SDK, used
// because the SDK's native renderer cannot load under Robolectric.
package org.maplibre.android.geometry

class LatLngBounds internal constructor(
    val latitudeNorth: Double,
    val longitudeEast: Double,
    val latitudeSouth: Double,
    val longitudeWest: Double
) {
    class Builder {
        private val points = mutableListOf<LatLng>()

        fun include(latLng: LatLng): Builder {
            points.add(latLng)
            return this
        }

        /**
         * The smallest box holding every included point. Like the SDK, it needs at least two
         * points.
         */
        fun build(): LatLngBounds {
            // The SDK throws its own InvalidLatLngBoundsException here; this stub throws
            // IllegalStateException.
            if (points.size < 2) {
                throw IllegalStateException("Cannot create a LatLngBounds from ${points.size} items")
            }
            return LatLngBounds(
                latitudeNorth = points.maxOf { it.latitude },
                longitudeEast = points.maxOf { it.longitude },
                latitudeSouth = points.minOf { it.latitude },
                longitudeWest = points.minOf { it.longitude }
            )
        }
    }
}
