// Stand-in for com.google.firebase.firestore.FirebaseFirestoreException (Cloud Firestore errors
// with their status code).
package com.google.firebase.firestore

import com.google.firebase.FirebaseException

class FirebaseFirestoreException(message: String, val code: Code) : FirebaseException(message) {

    /** The codes the stand-in raises. */
    enum class Code {
        /**
         * The real enum also holds the other statuses, such as NOT_FOUND.
         */
        FAILED_PRECONDITION
    }
}
