// Stand-in for com.google.firebase.firestore.DocumentSnapshot (a read Cloud Firestore document).
// Typed getters fail on a value of another type, as the real SDK does.
package com.google.firebase.firestore

import com.google.firebase.Timestamp

open class DocumentSnapshot internal constructor(
    val reference: DocumentReference,
    private val fields: Map<String, Any?>?
) {
    val id: String get() = reference.id

    /** A copy of the fields, or null when the document does not exist. */
    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any>?
        get() = fields?.let { FirestoreValues.copyOf(it) as Map<String, Any> }

    fun exists(): Boolean = fields != null

    /** The value at a field path such as "a.b", or null when it is missing. */
    fun get(field: String): Any? =
        fields?.let { FirestoreValues.copyOf(FirestoreValues.lookup(it, field).second) }

    fun getString(field: String): String? = typed(field, String::class.java)

    /** Any number is accepted; a Double loses its fraction. */
    fun getLong(field: String): Long? = typed(field, Number::class.java)?.toLong()

    fun getDouble(field: String): Double? = typed(field, Number::class.java)?.toDouble()

    fun getBoolean(field: String): Boolean? = typed(field, Boolean::class.javaObjectType)

    fun getTimestamp(field: String): Timestamp? = typed(field, Timestamp::class.java)

    private fun <T> typed(field: String, type: Class<T>): T? {
        val value = get(field) ?: return null
        if (!type.isInstance(value)) {
            throw RuntimeException("Field '$field' is not a ${type.name}")
        }
        return type.cast(value)
    }
}
