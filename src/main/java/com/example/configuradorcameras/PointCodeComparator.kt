package com.example.configuradorcameras

/**
 * Orders areas by pointCode alone; the type parameter T is never used.
 */
internal class PointCodeComparator<T> : Comparator<PointCacheArea> {
    override fun compare(a: PointCacheArea, b: PointCacheArea): Int =
        compareValues(a.pointCode, b.pointCode)
}
