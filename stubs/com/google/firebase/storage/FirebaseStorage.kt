// Stand-in for com.google.firebase.storage.FirebaseStorage (Cloud Storage for Firebase client).
// Objects are kept as files in a folder of this process's temporary directory, one folder per
// bucket (the app's storage bucket, or its project id when it has none).
package com.google.firebase.storage

import com.google.firebase.FirebaseApp
import java.io.File
import java.nio.file.Files

class FirebaseStorage private constructor(
    internal val app: FirebaseApp,
    internal val bucketDir: File
) {
    /** The root of the bucket. */
    val reference: StorageReference get() = StorageReference(this, "")

    companion object {
        private val instances = mutableMapOf<String, FirebaseStorage>()
        private var root: File? = null

        /** The instance of the default FirebaseApp; throws IllegalStateException when there is none. */
        @JvmStatic
        fun getInstance(): FirebaseStorage {
            val app = FirebaseApp.getInstance()
            synchronized(instances) {
                val existing = instances[app.name]
                if (existing != null && existing.app === app) return existing
                val bucket = app.options.storageBucket ?: app.options.projectId ?: app.name
                val folder = File(rootDir(), bucket.replace(Regex("[^a-zA-Z0-9._-]"), "_"))
                return FirebaseStorage(app, folder).also { instances[app.name] = it }
            }
        }

        /** Deletes every stored object; only tests call this, to start from an empty bucket. */
        @JvmStatic
        fun resetStandInForTests() {
            synchronized(instances) { root?.listFiles()?.forEach { it.deleteRecursively() } }
        }

        private fun rootDir(): File =
            root ?: Files.createTempDirectory("firebase-storage").toFile().also {
                // The bucket is removed with the process, so no run leaves files behind.
                Runtime.getRuntime().addShutdownHook(Thread { it.deleteRecursively() })
                root = it
            }
    }
}
