/*
 * Builds CameraConfigViewModel for ViewModelProvider. It hands the new model the five dependencies
 * given at construction, and rejects any other requested class with IllegalArgumentException.
 */
package com.example.configuradorcameras

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class CameraConfigViewModelFactory(
    private val cameraRepository: CameraRepository,
    private val pushoverRepository: PushoverRepository,
    private val apkUpdateRepository: ApkUpdateRepository,
    private val firebaseRepository: FirebaseRepository,
    private val firmwareVersionCatalog: FirmwareVersionCatalog
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a supertype of CameraConfigViewModel, so the unchecked
        // cast to T holds for every class that gets past this check.
        if (modelClass.isAssignableFrom(CameraConfigViewModel::class.java)) {
            return CameraConfigViewModel(
                cameraRepository,
                pushoverRepository,
                apkUpdateRepository,
                firebaseRepository,
                firmwareVersionCatalog
            ) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
