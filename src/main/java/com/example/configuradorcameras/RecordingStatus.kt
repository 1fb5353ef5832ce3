package com.example.configuradorcameras

/**
 * Whether the camera is recording today, as checked after connecting; UNKNOWN until a check ran.
 */
enum class RecordingStatus {
    UNKNOWN,
    RECORDING,
    NOT_RECORDING,
    /**
     * ERROR does not mean recording is off; that is NOT_RECORDING.
     */
    ERROR
}
