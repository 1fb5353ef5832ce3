/*
 * Sorts maps by numeric "timestamp" in descending order and treats an absent or non-Number value
 * as 0L, so such maps follow any positive timestamp.
 */
package com.example.configuradorcameras

class FirebaseRepositoryTimestampComparator1<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues(
            ((b as Map<*, *>)["timestamp"] as? Number)?.toLong() ?: 0L, 
            ((a as Map<*, *>)["timestamp"] as? Number)?.toLong() ?: 0L
        )
    }
}
