// Stand-in for com.google.firebase.firestore.FieldValue (Cloud Firestore sentinel values): the
// server timestamp, which the in-process store replaces with the write's commit time.
package com.google.firebase.firestore

abstract class FieldValue internal constructor() {

    private object ServerTimestamp : FieldValue()

    /**
     * The real class also offers delete(), increment() and array operations.
     */
    companion object {
        @JvmStatic
        fun serverTimestamp(): FieldValue = ServerTimestamp
    }
}
