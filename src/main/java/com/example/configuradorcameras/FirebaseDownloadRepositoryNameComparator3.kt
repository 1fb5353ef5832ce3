/*
 * Orders Project objects by name, ascending and ignoring case through default-locale lowercasing;
 * other argument types throw ClassCastException.
 */
package com.example.configuradorcameras

import com.example.configuradorcameras.models.Project
import java.util.Locale

class FirebaseDownloadRepositoryNameComparator3<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues(
            (a as Project).name.lowercase(Locale.getDefault()), 
            (b as Project).name.lowercase(Locale.getDefault())
        )
    }
}
