/*
 * Records one action taken at a point, stamped with creation time unless given.
 */
package com.example.configuradorcameras

internal enum class PointActionType {
    Installation,
    BatteryReplacement,
    Removal
}

internal data class PointHistoryEntry(
    val actionType: PointActionType,
    val timestamp: Long = System.currentTimeMillis()
)
