/*
 * Orders Researcher objects alphabetically by name, lowercased with the default locale; any
 * argument other than a Researcher throws ClassCastException.
 */
package com.example.configuradorcameras

import com.example.configuradorcameras.models.Researcher
import java.util.Locale

class FirebaseDownloadRepositoryResearcherComparator5<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues(
            (a as Researcher).name.lowercase(Locale.getDefault()), 
            (b as Researcher).name.lowercase(Locale.getDefault())
        )
    }
}
