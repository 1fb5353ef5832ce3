package com.example.configuradorcameras

/**
 * Offline cache state of one map layer of a project, from no region at all to every region
 * downloaded.
 */
enum class OfflineMapCacheState {
    NOT_STARTED,
    PREPARING,
    DOWNLOADING,
    READY,
    /**
     * ERROR lies outside the progression from NOT_STARTED to READY.
     */
    ERROR
}
