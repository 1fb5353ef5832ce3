/*
 * Orders InstallationPoint objects by code, ascending and ignoring case under the default locale;
 * any other argument type throws ClassCastException.
 */
package com.example.configuradorcameras

import com.example.configuradorcameras.models.InstallationPoint
import java.util.Locale

class FirebaseDownloadRepositoryCodeComparator1<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues(
            (a as InstallationPoint).code.lowercase(Locale.getDefault()), 
            (b as InstallationPoint).code.lowercase(Locale.getDefault())
        )
    }
}
