/*
 * Adds installation points to a lazy list as tappable cards: installationPointItems emits one
 * PointCard per point and wraps the selection callback so each card reports its own point.
 */
package com.example.configuradorcameras

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.configuradorcameras.models.InstallationPoint

// One card per installation point; tapping a card reports that point.
internal fun LazyListScope.installationPointItems(
    points: List<InstallationPoint>,
    onPointSelected: (InstallationPoint) -> Unit
) {
    // No key is given, so Compose tracks these items by their position in the list.
    items(points) { point ->
        PointCard(point, { onPointSelected(point) })
    }
}

/**
 * One point of the CCV list: code, name, address and status. Tapping the card opens the point's
 * actions.
 */
@Composable
private fun PointCard(point: InstallationPoint, onClick: () -> Unit) {
    // Using Card's onClick overload makes the whole card the tap target; the vertical padding
    // spaces consecutive cards apart.
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(point.code, style = MaterialTheme.typography.titleMedium)
            Text(point.name, style = MaterialTheme.typography.bodyMedium)
            // The address line is left out when the address is null, empty or only whitespace, so
            // cards can differ in height.
            point.address?.takeIf { it.isNotBlank() }?.let { address ->
                Text(
                    address,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Text("Status: ${point.status}", style = MaterialTheme.typography.bodySmall)
        }
    }
}
