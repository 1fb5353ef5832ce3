/*
 * Orders LatestPhotoCandidate values by cameraScore, highest first, because b is compared against
 * a.
 */
package com.example.configuradorcameras

class FirebaseRepositoryCameraScoreComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues((b as LatestPhotoCandidate).cameraScore, (a as LatestPhotoCandidate).cameraScore)
    }
}
