// Stand-in for com.google.firebase.firestore.FirebaseFirestore (Cloud Firestore client). The
// "server" is kept in this process: one document store per Firebase project id, shared by every
// FirebaseFirestore instance of that project, until the process ends or a test resets it.
package com.google.firebase.firestore

import com.google.firebase.FirebaseApp
import java.security.SecureRandom

class FirebaseFirestore private constructor(
    internal val app: FirebaseApp,
    internal val store: FirestoreStore
) {
    private var settings: FirebaseFirestoreSettings = FirebaseFirestoreSettings.Builder().build()
    private var started = false

    /**
     * Settings can change only until the first reference is made; after that, only settings
     * equal to the current ones are accepted, as in the real client.
     */
    var firestoreSettings: FirebaseFirestoreSettings
        get() = settings
        set(value) {
            synchronized(this) {
                if (started && value != settings) {
                    throw IllegalStateException(
                        "FirebaseFirestore has already been started and its settings can no longer be changed. " +
                            "You can only call setFirestoreSettings() before calling any other methods on a FirebaseFirestore object."
                    )
                }
                settings = value
            }
        }

    fun collection(collectionPath: String): CollectionReference {
        start()
        val segments = FirestorePaths.segments(collectionPath)
        FirestorePaths.requireCollection(segments, collectionPath)
        return CollectionReference(this, segments)
    }

    fun collectionGroup(collectionId: String): Query {
        start()
        if (collectionId.contains("/")) {
            throw IllegalArgumentException(
                "Invalid collectionId '$collectionId'. Collection IDs must not contain '/'."
            )
        }
        return Query(this, null, collectionId, emptyList(), emptyList())
    }

    private fun start() {
        synchronized(this) { started = true }
    }

    companion object {
        private val instances = mutableMapOf<String, FirebaseFirestore>()
        private val stores = mutableMapOf<String, FirestoreStore>()

        /** The instance of the default FirebaseApp; throws IllegalStateException when there is none. */
        @JvmStatic
        fun getInstance(): FirebaseFirestore {
            val app = FirebaseApp.getInstance()
            synchronized(instances) {
                val existing = instances[app.name]
                if (existing != null && existing.app === app) return existing
                val projectId = app.options.projectId
                    ?: throw IllegalArgumentException("FirebaseOptions.getProjectId() cannot be null")
                // Every FirebaseApp of a project shares this one store, with no per-app local
                // cache as the real client keeps.
                val store = stores.getOrPut(projectId) { FirestoreStore() }
                return FirebaseFirestore(app, store).also { instances[app.name] = it }
            }
        }

        /** Empties every stored document; only tests call this, to start from an empty database. */
        @JvmStatic
        fun resetStandInForTests() {
            synchronized(instances) { stores.values.forEach { it.clear() } }
        }
    }
}

/** The documents of one project, keyed by their full path ("pesquisas/p1/pontos/x"). */
internal class FirestoreStore {
    private val documents = HashMap<String, Map<String, Any?>>()
    private val random = SecureRandom()

    @Synchronized
    fun read(path: String): Map<String, Any?>? = documents[path]

    @Synchronized
    fun write(path: String, fields: Map<String, Any?>, merge: Boolean) {
        val existing = documents[path]
        documents[path] = if (merge && existing != null) FirestoreValues.merge(existing, fields) else fields
    }

    @Synchronized
    fun delete(path: String) {
        documents.remove(path)
    }

    /** Every stored document as (segments, fields), for queries to filter. */
    @Synchronized
    fun snapshotAll(): List<Pair<List<String>, Map<String, Any?>>> =
        documents.map { (path, fields) -> path.split("/") to fields }

    @Synchronized
    fun clear() = documents.clear()

    /** A 20-character id like the ones the real client generates for add(). */
    @Synchronized
    fun autoId(): String {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        return (1..20).map { chars[random.nextInt(chars.length)] }.joinToString("")
    }
}

/** Path checks of the real client: no empty segments, odd length for collections, even for documents. */
internal object FirestorePaths {
    fun segments(path: String): List<String> {
        if (path.isEmpty()) throw IllegalArgumentException("Provided path must not be empty.")
        if (path.contains("//")) {
            throw IllegalArgumentException("Invalid path ($path). Paths must not contain // in them.")
        }
        return path.trim('/').split("/")
    }

    fun requireCollection(segments: List<String>, path: String) {
        if (segments.size % 2 == 0) {
            throw IllegalArgumentException(
                "Invalid collection reference. Collection references must have an odd number of segments, but $path has ${segments.size}"
            )
        }
    }

    fun requireDocument(segments: List<String>, path: String) {
        if (segments.size % 2 != 0) {
            throw IllegalArgumentException(
                "Invalid document reference. Document references must have an even number of segments, but $path has ${segments.size}"
            )
        }
    }

    /** Segment by segment, as document keys are ordered. */
    fun compare(a: List<String>, b: List<String>): Int {
        for (i in 0 until minOf(a.size, b.size)) {
            val c = a[i].compareTo(b[i])
            if (c != 0) return c
        }
        return a.size.compareTo(b.size)
    }
}
