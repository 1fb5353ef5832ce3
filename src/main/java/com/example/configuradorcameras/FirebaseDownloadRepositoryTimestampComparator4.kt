/*
 * Orders maps newest first by their numeric "timestamp" entry, with a missing or non-numeric entry
 * counted as 0, e.g. 5, absent, 9 sorts as 9, 5, absent.
 */
package com.example.configuradorcameras

class FirebaseDownloadRepositoryTimestampComparator4<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues(
            ((b as Map<*, *>)["timestamp"] as? Number)?.toLong() ?: 0L, 
            ((a as Map<*, *>)["timestamp"] as? Number)?.toLong() ?: 0L
        )
    }
}
