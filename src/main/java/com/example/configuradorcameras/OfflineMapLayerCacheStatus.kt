/*
 * Holds one layer's offline cache state and resource counts, and derives a rounded download
 * percentage that the short Portuguese label shows while downloading.
 */
package com.example.configuradorcameras

import kotlin.math.roundToInt

data class OfflineMapLayerCacheStatus(
    val layer: OfflineMapLayer,
    val state: OfflineMapCacheState,
    val completedResources: Long = 0,
    val requiredResources: Long = 0,
    val downloadState: Int? = null,
    val requiredResourceCountPrecise: Boolean = false,
    val errorMessage: String? = null
) {
    /**
     * Null when the required count is not positive; for example, 3 of 8 gives 37.5, which rounds
     * to 38 and is then clamped to 0..100.
     */
    val progressPercent: Int?
        get() = if (requiredResources > 0) {
            ((completedResources.toDouble() / requiredResources.toDouble()) * 100.0).roundToInt().coerceIn(0, 100)
        } else {
            null
        }

    fun shortLabel(): String = when (state) {
        OfflineMapCacheState.NOT_STARTED -> "não iniciado"
        OfflineMapCacheState.PREPARING -> "preparando"
        OfflineMapCacheState.DOWNLOADING -> progressPercent?.let { "baixando $it%" } ?: "baixando"
        OfflineMapCacheState.READY -> "pronto"
        OfflineMapCacheState.ERROR -> "erro"
    }
}
