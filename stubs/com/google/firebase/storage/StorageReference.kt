// Stand-in for com.google.firebase.storage.StorageReference (an object path in Cloud Storage for
// Firebase): uploads copy the file into the bucket folder, and the download URL is a file Uri.
package com.google.firebase.storage

import android.content.ContentResolver
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File

class StorageReference internal constructor(
    private val storage: FirebaseStorage,
    private val objectPath: String
) {
    /** Slashes around and between segments are normalised, as in the real client. */
    fun child(pathString: String): StorageReference {
        val child = pathString.split("/").filter { it.isNotEmpty() }.joinToString("/")
        if (child.isEmpty()) throw IllegalArgumentException("childName cannot be null or empty")
        return StorageReference(storage, if (objectPath.isEmpty()) child else "$objectPath/$child")
    }

    /** Copies the content of the Uri into the bucket; a missing source fails the task. */
    fun putFile(uri: Uri): UploadTask {
        val target = objectFile()
        // The copy runs inside this call, so the returned task is already complete; the real
        // client uploads in the background and completes the task later.
        val result = runCatching {
            if (objectPath.isEmpty()) throw IllegalArgumentException("Cannot upload to the root of the bucket")
            val input = if (uri.scheme == ContentResolver.SCHEME_FILE) {
                File(requireNotNull(uri.path)).inputStream()
            } else {
                storage.app.applicationContext.contentResolver.openInputStream(uri)
                    ?: throw java.io.FileNotFoundException("No content at $uri")
            }
            target.parentFile?.mkdirs()
            input.use { source -> target.outputStream().use { source.copyTo(it) } }
            UploadTask.TaskSnapshot()
        }
        return UploadTask(
            result.fold(
                onSuccess = { Tasks.forResult(it) },
                onFailure = {
                    Tasks.forException(
                        StorageException("An unknown error occurred, please check the HTTP result code and inner exception for server response.", StorageException.ERROR_UNKNOWN, it)
                    )
                }
            )
        )
    }

    /** A Uri of the stored file; fails with ERROR_OBJECT_NOT_FOUND when nothing was uploaded here. */
    val downloadUrl: Task<Uri>
        get() {
            val file = objectFile()
            return if (objectPath.isNotEmpty() && file.isFile) {
                Tasks.forResult(Uri.fromFile(file))
            } else {
                Tasks.forException(
                    StorageException("Object does not exist at location.", StorageException.ERROR_OBJECT_NOT_FOUND, null)
                )
            }
        }

    private fun objectFile(): File = File(storage.bucketDir, objectPath)
}
