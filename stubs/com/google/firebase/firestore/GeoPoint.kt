// Stand-in for com.google.firebase.firestore.GeoPoint (a Cloud Firestore geographic value).
package com.google.firebase.firestore

/**
 * Unlike the real GeoPoint, which implements Comparable, this stub has no compareTo, so points can
 * only be ordered through FirestoreValues.compare.
 */
class GeoPoint(val latitude: Double, val longitude: Double) {

    init {
        if (latitude.isNaN() || latitude < -90 || latitude > 90) {
            throw IllegalArgumentException("Latitude must be in the range of [-90, 90]")
        }
        if (longitude.isNaN() || longitude < -180 || longitude > 180) {
            throw IllegalArgumentException("Longitude must be in the range of [-180, 180]")
        }
    }

    override fun equals(other: Any?): Boolean =
        other is GeoPoint && other.latitude == latitude && other.longitude == longitude

    override fun hashCode(): Int = 31 * latitude.hashCode() + longitude.hashCode()

    override fun toString(): String = "GeoPoint { latitude=$latitude, longitude=$longitude }"
}
