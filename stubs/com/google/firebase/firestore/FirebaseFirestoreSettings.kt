// Stand-in for com.google.firebase.firestore.FirebaseFirestoreSettings (Cloud Firestore client
// settings). Only the persistence flag exists; the stand-in keeps its data in memory either way.
package com.google.firebase.firestore

class FirebaseFirestoreSettings private constructor(val isPersistenceEnabled: Boolean) {

    class Builder {
        // Persistence is on by default, as in the real client.
        private var persistenceEnabled = true

        fun setPersistenceEnabled(value: Boolean): Builder = apply { persistenceEnabled = value }

        fun build(): FirebaseFirestoreSettings = FirebaseFirestoreSettings(persistenceEnabled)
    }

    override fun equals(other: Any?): Boolean =
        other is FirebaseFirestoreSettings && other.isPersistenceEnabled == isPersistenceEnabled

    override fun hashCode(): Int = isPersistenceEnabled.hashCode()
}
