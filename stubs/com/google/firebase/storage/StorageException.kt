// Stand-in for com.google.firebase.storage.StorageException (Cloud Storage for Firebase errors
// with their error code).
package com.google.firebase.storage

import com.google.firebase.FirebaseException

class StorageException internal constructor(
    message: String,
    val errorCode: Int,
    cause: Throwable?
) : FirebaseException(message) {

    init {
        cause?.let { initCause(it) }
    }

    companion object {
        const val ERROR_UNKNOWN = -13000
        const val ERROR_OBJECT_NOT_FOUND = -13010
    }
}
