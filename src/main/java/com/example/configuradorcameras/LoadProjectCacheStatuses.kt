package com.example.configuradorcameras

import android.content.Context
import android.util.Log
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import org.maplibre.android.offline.OfflineManager

internal suspend fun OfflineMapRepository.loadProjectCacheStatuses(
    appContext: Context,
    projectIds: Set<String>,
): Map<String, ProjectOfflineMapCacheStatus> {
    if (projectIds.isEmpty()) return emptyMap()

    val manager = OfflineManager.getInstance(appContext)
    val regions = awaitOfflineRegions(manager).orEmpty()
    val entries =
        coroutineScope {
            // Regions with unreadable metadata, another metadata version, an unknown layer or a
            // project outside the request are skipped; each remaining status is fetched
            // concurrently.
            regions
                .mapNotNull { region ->
                    val metadata =
                        region.metadataOrNull() ?: return@mapNotNull null
                    // Same value as OFFLINE_MAP_CACHE_METADATA_VERSION
                    if (metadata.version != 7) return@mapNotNull null
                    val layer = OfflineMapLayer.findById(metadata.layerId) ?: return@mapNotNull null
                    if (metadata.projectId !in projectIds) return@mapNotNull null
                    async {
                        Triple(metadata.projectId, layer, region.toLayerCacheStatus(layer))
                    }
                }.awaitAll()
        }

    // Several regions for one project and layer pair are merged into a single status; the layer is
    // taken from the first entry.
    val statusesByProject =
        entries
            .groupBy { it.first to it.second }
            .mapValues { (_, values) ->
                aggregateLayerStatuses(values.first().second, values.map { it.third })
            }

    Log.d(
        "OfflineMapRepository",
        "Status de cache consultado para ${projectIds.size} projeto(s): ${entries.size} região(ões) encontradas.",
    )

    // Every requested project gets every default prefetch layer, with NOT_STARTED where no
    // matching region exists, so an empty device cache still yields a full map.
    return projectIds.associateWith { projectId ->
        ProjectOfflineMapCacheStatus(
            projectId = projectId,
            statuses =
                OfflineMapLayer.defaultPrefetchLayers.associateWith { layer ->
                    statusesByProject[projectId to layer] ?: OfflineMapLayerCacheStatus(
                        layer = layer,
                        state = OfflineMapCacheState.NOT_STARTED,
                    )
                },
        )
    }
}
