// Stand-in for com.google.firebase.firestore.Query (Cloud Firestore queries). Queries run over
// the in-process store: equality filters, ordering with its direction, and collection groups.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp

/**
 * A query over one collection (parentPath given) or over every collection named collectionId
 * (collection group). The store holds no composite indexes, as a project that has deployed
 * none, so equality filters combined with ordering on another field, or ordering on two fields,
 * fail with FAILED_PRECONDITION like the real service.
 */
open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val parentPath: List<String>?,
    internal val collectionId: String,
    private val filters: List<Pair<String, Any?>>,
    private val orders: List<Pair<String, Direction>>
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?): Query {
        FirestoreValues.fieldSegments(field)
        val parsed = FirestoreValues.parseQueryValue(value, field)
        return Query(firestore, parentPath, collectionId, filters + (field to parsed), orders)
    }

    @JvmOverloads
    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query {
        FirestoreValues.fieldSegments(field)
        return Query(firestore, parentPath, collectionId, filters, orders + (field to direction))
    }

    fun get(): Task<QuerySnapshot> {
        missingIndexError()?.let { return Tasks.forException(it) }
        val matches = firestore.store.snapshotAll()
            .filter { (segments, _) -> belongsHere(segments) }
            .filter { (_, fields) ->
                filters.all { (field, value) ->
                    val (present, stored) = FirestoreValues.lookup(fields, field)
                    present && FirestoreValues.compare(stored, value) == 0
                }
            }
            // An orderBy also drops the documents that lack the ordered field.
            .filter { (_, fields) -> orders.all { (field, _) -> FirestoreValues.lookup(fields, field).first } }
            .sortedWith(::compareDocuments)
            .map { (segments, fields) ->
                DocumentSnapshot(DocumentReference(firestore, segments), fields)
            }
        return Tasks.forResult(QuerySnapshot(matches))
    }

    private fun belongsHere(segments: List<String>): Boolean =
        if (parentPath != null) {
            segments.size == parentPath.size + 1 && segments.subList(0, parentPath.size) == parentPath
        } else {
            segments[segments.size - 2] == collectionId
        }

    // Ties, and queries without orderBy, fall back to the document key, in the direction of the
    // last ordering.
    private fun compareDocuments(
        a: Pair<List<String>, Map<String, Any?>>,
        b: Pair<List<String>, Map<String, Any?>>
    ): Int {
        for ((field, direction) in orders) {
            val c = FirestoreValues.compare(
                FirestoreValues.lookup(a.second, field).second,
                FirestoreValues.lookup(b.second, field).second
            )
            if (c != 0) return if (direction == Direction.DESCENDING) -c else c
        }
        val byKey = FirestorePaths.compare(a.first, b.first)
        return if (orders.lastOrNull()?.second == Direction.DESCENDING) -byKey else byKey
    }

    private fun missingIndexError(): FirebaseFirestoreException? {
        val filterFields = filters.map { it.first }.toSet()
        val orderFields = orders.map { it.first }.distinct()
        val needsComposite = orderFields.any { it !in filterFields } &&
            (filterFields.isNotEmpty() || orderFields.size > 1)
        // Collection-group queries that filter or order on one field pass here, while the real
        // service also needs single-field indexes of collection-group scope, which it does not
        // keep by default.
        if (!needsComposite) return null
        val indexFields = (filterFields.map { "$it ASC" } +
            orders.filter { it.first !in filterFields }.map { "${it.first} ${if (it.second == Direction.ASCENDING) "ASC" else "DESC"}" })
        return FirebaseFirestoreException(
            "FAILED_PRECONDITION: The query requires an index. Create a composite index on collection " +
                "$collectionId for (${indexFields.joinToString(", ")}).",
            FirebaseFirestoreException.Code.FAILED_PRECONDITION
        )
    }
}

/** Stand-in for com.google.firebase.firestore.CollectionReference: a collection, also queryable. */
class CollectionReference internal constructor(
    firestore: FirebaseFirestore,
    private val segments: List<String>
) : Query(firestore, segments, segments.last(), emptyList(), emptyList()) {

    val id: String get() = segments.last()

    fun document(documentPath: String): DocumentReference {
        if (documentPath.isEmpty()) throw IllegalArgumentException("Provided document path must not be empty.")
        val path = segments + FirestorePaths.segments(documentPath)
        FirestorePaths.requireDocument(path, path.joinToString("/"))
        return DocumentReference(firestore, path)
    }

    /** Writes the data under a generated id. */
    fun add(data: Any): Task<DocumentReference> {
        val fields = FirestoreValues.parseDocumentData(data, Timestamp.now())
        val reference = DocumentReference(firestore, segments + firestore.store.autoId())
        firestore.store.write(reference.path, fields, merge = false)
        return Tasks.forResult(reference)
    }
}

/** Stand-in for com.google.firebase.firestore.QuerySnapshot: the documents a query returned. */
class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val isEmpty: Boolean get() = documents.isEmpty()

    fun size(): Int = documents.size
}
