/*
 * Applies the given comparator first, and only on a tie orders LatestPhotoCandidate values by
 * uploadedAt, most recent first; e.g. equal scores put uploadedAt 200 before 100.
 */
package com.example.configuradorcameras

class FirebaseRepositoryUploadedAtComparator<T>(private val primary: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val primaryResult = primary.compare(a, b)
        if (primaryResult != 0) return primaryResult
        
        return compareValues((b as LatestPhotoCandidate).uploadedAt, (a as LatestPhotoCandidate).uploadedAt)
    }
}
