@file:JvmName("OfflineMapRepositoryKt")

package com.example.configuradorcameras

/**
 * Regions whose metadata carries another version are ignored when cache statuses load.
 */
private const val OFFLINE_MAP_CACHE_METADATA_VERSION = 7
