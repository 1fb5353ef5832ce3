/*
 * Lets a ViewModelProvider build SyncViewModel with the SyncRepository given to this factory.
 */
package com.example.configuradorcameras

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class SyncViewModelFactory(
    private val syncRepository: SyncRepository
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also matches supertypes such as ViewModel; any other class throws.
        if (modelClass.isAssignableFrom(SyncViewModel::class.java)) {
            return SyncViewModel(syncRepository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
