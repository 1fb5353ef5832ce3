package com.example.configuradorcameras

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.example.configuradorcameras.models.InstallationPoint

// One card per installation point; tapping a card reports that point.
internal fun LazyListScope.installationPointItems(
    points: List<InstallationPoint>,
    onPointSelected: (InstallationPoint) -> Unit
) {
    // Each card's callback captures its own point, so a tap reports that card's point even after
    // the list changes.
    items(points) { point ->
        PointCard(point, { onPointSelected(point) })
    }
}
