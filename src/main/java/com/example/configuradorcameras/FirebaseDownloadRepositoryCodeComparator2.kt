/*
 * Sorts InstallationPoint values by code in ascending order, lowercased with the default locale; a
 * non-InstallationPoint argument throws ClassCastException.
 */
package com.example.configuradorcameras

import com.example.configuradorcameras.models.InstallationPoint
import java.util.Locale

class FirebaseDownloadRepositoryCodeComparator2<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues(
            (a as InstallationPoint).code.lowercase(Locale.getDefault()), 
            (b as InstallationPoint).code.lowercase(Locale.getDefault())
        )
    }
}
