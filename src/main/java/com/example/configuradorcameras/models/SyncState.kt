/*
 * Names the phases of a sync run, plus idle, completed and error.
 */
package com.example.configuradorcameras.models

enum class SyncState {
    IDLE,
    DOWNLOADING_PROJECTS,
    DOWNLOADING_POINTS,
    UPLOADING_INSTALLATIONS,
    UPLOADING_PHOTOS,
    COMPLETED,
    ERROR
}
