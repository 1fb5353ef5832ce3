package com.example.configuradorcameras

/**
 * The given comparator decides first; uploadedAt is only a tie-breaker.
 */
class FirebaseRepositoryUploadedAtComparator<T>(private val thenByDescending: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val orderByCameraResult = thenByDescending.compare(a, b)
        if (orderByCameraResult != 0) return orderByCameraResult
        
        // On a tie, the most recent upload comes first: b before a means descending order.
        return compareValues((b as LatestPhotoCandidate).uploadedAt, (a as LatestPhotoCandidate).uploadedAt)
    }
}
