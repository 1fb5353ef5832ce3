// Stand-in for org.maplibre.android.offline.OfflineRegionStatus of the MapLibre Android SDK,
// used because the SDK's native renderer cannot load under Robolectric. The stand-in fetches no
// tiles, so the counts and sizes stay zero; OfflineRegion sets isComplete.
package org.maplibre.android.offline

class OfflineRegionStatus internal constructor(
    val downloadState: Int,
    val completedResourceCount: Long,
    val completedResourceSize: Long,
    val completedTileCount: Long,
    val completedTileSize: Long,
    val requiredResourceCount: Long,
    val isRequiredResourceCountPrecise: Boolean,
    val isComplete: Boolean
)
