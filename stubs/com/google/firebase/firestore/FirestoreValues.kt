// Stand-in for the value rules of Cloud Firestore (com.google.firebase.firestore): how written data
// is converted and checked, how field paths are read, and how values compare and sort.
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.util.Date

/**
 * Converts user data the way the real client does: whole numbers become Long, Float becomes
 * Double, Date becomes Timestamp, and server timestamps become the commit time. Unsupported data
 * throws IllegalArgumentException at the call, before anything is written.
 */
internal object FirestoreValues {

    fun parseDocumentData(data: Any, commitTime: Timestamp): Map<String, Any?> {
        // Only maps are taken here; the real client also converts custom objects by their
        // properties.
        val map = data as? Map<*, *>
            ?: throw IllegalArgumentException("Invalid data. The stand-in accepts only maps as document data, got ${data.javaClass.name}")
        return parseMap(map, commitTime, "")
    }

    /** A query value follows the write rules, except that FieldValue sentinels are refused. */
    fun parseQueryValue(value: Any?, field: String): Any? =
        parseValue(value, null, field, inArray = false)

    private fun parseMap(map: Map<*, *>, commitTime: Timestamp?, path: String): Map<String, Any?> {
        val result = LinkedHashMap<String, Any?>()
        map.forEach { (key, value) ->
            val name = key as? String
                ?: throw IllegalArgumentException("Invalid data. Non-String Map key ($key) is not allowed")
            val fieldPath = if (path.isEmpty()) name else "$path.$name"
            result[name] = parseValue(value, commitTime, fieldPath, inArray = false)
        }
        return result
    }

    private fun parseValue(value: Any?, commitTime: Timestamp?, path: String, inArray: Boolean): Any? {
        // DocumentReference and Blob values, which the real client stores, fall to the
        // unsupported-type error here.
        return when (value) {
            null -> null
            is Boolean, is String, is Timestamp, is GeoPoint -> value
            is Int -> value.toLong()
            is Long -> value
            is Short -> value.toLong()
            is Byte -> value.toLong()
            is Float -> value.toDouble()
            is Double -> value
            is Date -> Timestamp(value)
            is FieldValue -> when {
                commitTime == null -> throw IllegalArgumentException(
                    "Invalid data. FieldValue.serverTimestamp() can only be used with set() and update() (found in field $path)"
                )
                inArray -> throw IllegalArgumentException(
                    "Invalid data. FieldValue.serverTimestamp() is not currently supported inside arrays (found in field $path)"
                )
                else -> commitTime
            }
            is List<*> -> {
                if (inArray) {
                    throw IllegalArgumentException("Invalid data. Nested arrays are not supported (found in field $path)")
                }
                value.map { parseValue(it, commitTime, path, inArray = true) }
            }
            is Map<*, *> -> parseMap(value, commitTime, path)
            else -> throw IllegalArgumentException(
                "Invalid data. Unsupported type: ${value.javaClass.name} (found in field $path)"
            )
        }
    }

    /** Splits "a.b" into its segments, refusing empty segments as FieldPath does. */
    fun fieldSegments(field: String): List<String> {
        val segments = field.split(".")
        // The real FieldPath also refuses '~', '*', '/', '[' and ']'; this check does not.
        if (field.isEmpty() || segments.any { it.isEmpty() }) {
            throw IllegalArgumentException(
                "Invalid field path ($field). Paths must not be empty, begin with '.', end with '.', or contain '..'"
            )
        }
        return segments
    }

    /** Whether the field exists (even with a null value), and its value. */
    fun lookup(fields: Map<String, Any?>, field: String): Pair<Boolean, Any?> {
        var current: Any? = fields
        for (segment in fieldSegments(field)) {
            val map = current as? Map<*, *> ?: return false to null
            if (!map.containsKey(segment)) return false to null
            current = map[segment]
        }
        return true to current
    }

    /** Merges fields into the stored ones; nested maps merge key by key, as SetOptions.merge() does. */
    fun merge(existing: Map<String, Any?>, update: Map<String, Any?>): Map<String, Any?> {
        val result = LinkedHashMap(existing)
        update.forEach { (key, value) ->
            val old = result[key]
            @Suppress("UNCHECKED_CAST")
            result[key] = if (value is Map<*, *> && old is Map<*, *>) {
                merge(old as Map<String, Any?>, value as Map<String, Any?>)
            } else {
                value
            }
        }
        return result
    }

    /** A copy the caller may change without touching the stored document. */
    fun copyOf(value: Any?): Any? = when (value) {
        is Map<*, *> -> value.entries.associateTo(LinkedHashMap<String, Any?>()) { (k, v) -> k as String to copyOf(v) }
        is List<*> -> value.map { copyOf(it) }
        else -> value
    }

    // Firestore sorts by type first: null, booleans, numbers, timestamps, strings, geo points,
    // arrays, maps.
    private fun typeOrder(value: Any?): Int = when (value) {
        null -> 0
        is Boolean -> 1
        is Number -> 2
        is Timestamp -> 3
        is String -> 4
        is GeoPoint -> 5
        is List<*> -> 6
        is Map<*, *> -> 7
        else -> 8
    }

    /** Total order of stored values; 0 also means equal for whereEqualTo (so 1 equals 1.0). */
    fun compare(a: Any?, b: Any?): Int {
        val byType = typeOrder(a).compareTo(typeOrder(b))
        if (byType != 0) return byType
        // Strings compare by UTF-16 units here, while Firestore orders them by UTF-8 bytes; the
        // two differ for characters above U+FFFF.
        return when (a) {
            null -> 0
            is Boolean -> a.compareTo(b as Boolean)
            is Number -> compareNumbers(a, b as Number)
            is Timestamp -> a.compareTo(b as Timestamp)
            is String -> a.compareTo(b as String)
            is GeoPoint -> {
                val other = b as GeoPoint
                val byLatitude = a.latitude.compareTo(other.latitude)
                if (byLatitude != 0) byLatitude else a.longitude.compareTo(other.longitude)
            }
            is List<*> -> {
                val other = b as List<*>
                for (i in 0 until minOf(a.size, other.size)) {
                    val c = compare(a[i], other[i])
                    if (c != 0) return c
                }
                a.size.compareTo(other.size)
            }
            is Map<*, *> -> {
                val left = a.entries.sortedBy { it.key as String }
                val right = (b as Map<*, *>).entries.sortedBy { it.key as String }
                for (i in 0 until minOf(left.size, right.size)) {
                    val byKey = (left[i].key as String).compareTo(right[i].key as String)
                    if (byKey != 0) return byKey
                    val byValue = compare(left[i].value, right[i].value)
                    if (byValue != 0) return byValue
                }
                left.size.compareTo(right.size)
            }
            else -> 0
        }
    }

    // Longs compare exactly; a Long against a Double compares numerically, with NaN first.
    private fun compareNumbers(a: Number, b: Number): Int {
        if (a is Long && b is Long) return a.compareTo(b)
        val x = a.toDouble()
        val y = b.toDouble()
        return when {
            x.isNaN() && y.isNaN() -> 0
            x.isNaN() -> -1
            y.isNaN() -> 1
            else -> x.compareTo(y).let { if (x == y) 0 else it }
        }
    }
}
