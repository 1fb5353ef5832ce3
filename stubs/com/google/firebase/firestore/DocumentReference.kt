// Stand-in for com.google.firebase.firestore.DocumentReference (a Cloud Firestore document):
// reads, merge writes and deletes against the in-process store.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp

class DocumentReference internal constructor(
    private val firestore: FirebaseFirestore,
    private val segments: List<String>
) {
    val id: String get() = segments.last()

    /** The slash-separated path from the database root, e.g. "pesquisas/p1/pontos/x". */
    val path: String get() = segments.joinToString("/")

    fun collection(collectionPath: String): CollectionReference {
        val path = segments + FirestorePaths.segments(collectionPath)
        FirestorePaths.requireCollection(path, path.joinToString("/"))
        return CollectionReference(firestore, path)
    }

    /**
     * The task is already complete when returned, with no server round trip; the real one
     * completes only after the cache or server answers.
     */
    fun get(): Task<DocumentSnapshot> =
        Tasks.forResult(DocumentSnapshot(this, firestore.store.read(path)))

    /** With SetOptions.merge() only the given fields change; otherwise the document is replaced. */
    fun set(data: Any, options: SetOptions): Task<Void> {
        val fields = FirestoreValues.parseDocumentData(data, Timestamp.now())
        firestore.store.write(path, fields, options.merge)
        return Tasks.forResult(null)
    }

    /** Deletes this document only; documents in its subcollections stay, as in Firestore. */
    fun delete(): Task<Void> {
        firestore.store.delete(path)
        return Tasks.forResult(null)
    }

    override fun equals(other: Any?): Boolean =
        other is DocumentReference && other.firestore === firestore && other.segments == segments

    override fun hashCode(): Int = segments.hashCode()
}
