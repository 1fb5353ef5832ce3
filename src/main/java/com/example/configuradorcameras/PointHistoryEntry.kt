package com.example.configuradorcameras

private enum class PointActionType {
    Installation,
    BatteryReplacement,
    Removal
}

/**
 * Timestamp defaults to construction time in epoch milliseconds unless given explicitly.
 */
private data class PointHistoryEntry(
    val actionType: PointActionType,
    val timestamp: Long = System.currentTimeMillis()
)
