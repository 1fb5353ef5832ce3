package com.example.configuradorcameras

/**
 * Map layers that can be shown and cached offline. The id names the style served by the local
 * style server and is what the preferences and the region metadata store.
 */
enum class OfflineMapLayer(val id: String, val displayName: String) {
    /**
     * The ids are stored; renaming one leaves stored values that findById no longer matches, so
     * they read as null.
     */
    GOOGLE_HYBRID("google_hybrid", "Google Híbrido"),
    OSM("osm", "OSM");

    /**
     * linkedSetOf keeps insertion order, so iterating defaultPrefetchLayers gives GOOGLE_HYBRID
     * before OSM.
     */
    companion object {
        /** Layers cached when a project is downloaded, in display order. */
        val defaultPrefetchLayers: Set<OfflineMapLayer> = linkedSetOf(GOOGLE_HYBRID, OSM)

        /** Returns null when no layer has this id. */
        fun findById(id: String): OfflineMapLayer? = entries.firstOrNull { it.id == id }

        /** Like findById, but also accepts a missing id, for example an unset preference. */
        fun fromId(id: String?): OfflineMapLayer? = id?.let { findById(it) }
    }
}
