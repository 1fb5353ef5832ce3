/*
 * Holds one project's offline cache state per map layer, treating any layer without an entry as
 * not started.
 */
package com.example.configuradorcameras

data class ProjectOfflineMapCacheStatus(
    val projectId: String,
    val layerStatuses: Map<OfflineMapLayer, OfflineMapLayerCacheStatus>
) {
    fun statusFor(layer: OfflineMapLayer): OfflineMapLayerCacheStatus =
        layerStatuses[layer] ?: OfflineMapLayerCacheStatus(layer = layer, state = OfflineMapCacheState.NOT_STARTED)

    /**
     * With two layers the result reads "name: label | name: label".
     */
    fun summaryText(layers: Collection<OfflineMapLayer> = OfflineMapLayer.defaultPrefetchLayers): String =
        layers.joinToString(separator = " | ") { layer ->
            "${layer.displayName}: ${statusFor(layer).shortLabel()}"
        }
}
