// Stand-in for com.google.firebase.firestore.SetOptions (Cloud Firestore write options): merge.
package com.google.firebase.firestore

class SetOptions private constructor(internal val merge: Boolean) {

    companion object {
        private val MERGE = SetOptions(true)

        /** Only the fields in the written data change; nested maps merge key by key. */
        @JvmStatic
        fun merge(): SetOptions = MERGE
    }
}
