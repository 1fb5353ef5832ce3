package com.example.configuradorcameras

/**
 * Progress of a field photo, from the capture request to the local record.
 */
sealed class PhotoUploadState {
    object Idle : PhotoUploadState()
    /**
     * Capturing comes before Saving; Success and Failure end the sequence.
     */
    object Capturing : PhotoUploadState()
    object Saving : PhotoUploadState()
    data class Success(val message: String) : PhotoUploadState()
    data class Failure(val message: String) : PhotoUploadState()
}
