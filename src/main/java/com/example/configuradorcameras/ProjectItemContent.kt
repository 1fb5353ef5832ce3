/*
 * Adds one card per project to a lazy list so the user can pick projects to download. projectItems
 * reads the shared selection set and the sync UI state for each row, then hands the derived flags
 * to ProjectDownloadCard. Ticking or unticking a card writes a new set back into
 * selectedProjectIds, which the caller owns and reads elsewhere. Because the state values are read
 * inside each item, a row recomposes when the selection, the downloaded ids or the cache statuses
 * change.
 */
package com.example.configuradorcameras

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.example.configuradorcameras.models.Project

internal fun LazyListScope.projectItems(
    items: List<Project>,
    uiState: State<SyncUiState>,
    selectedProjectIds: MutableState<Set<String>>,
) {
    // Keying by id keeps each row's identity across reorders and inserts; Compose requires these
    // keys to be unique within the list.
    items(
        items = items,
        key = Project::id
    ) { project ->
        val isChecked = project.id in selectedProjectIds.value
        // A project counts as downloaded only when the sync state lists its id.
        val isDownloaded = project.id in uiState.value.downloadedProjectIds
        // This is null when no cache status has been recorded for the project yet.
        val cacheStatus = uiState.value.projectMapCacheStatuses[project.id]
        ProjectDownloadCard(
            project = project,
            isChecked = isChecked,
            isDownloaded = isDownloaded,
            cacheStatus = cacheStatus,
            onCheckedChange = { checked ->
                selectedProjectIds.value = if (checked) {
                    // A new set is built instead of mutating the old one, so the assignment is a
                    // new value the state observes; for example, {"a"} plus "b" gives {"a", "b"},
                    // and adding an id already present changes nothing.
                    selectedProjectIds.value + project.id
                } else {
                    // Removing an id that is not in the set leaves the selection as it was.
                    selectedProjectIds.value - project.id
                }
            }
        )
    }
}

/**
 * One project of the download list: a checkbox to choose it, its name and point count, and, once
 * the project is on the device, the offline map cache status of each prefetched layer.
 */
@Composable
private fun ProjectDownloadCard(
    project: Project,
    isChecked: Boolean,
    isDownloaded: Boolean,
    cacheStatus: ProjectOfflineMapCacheStatus?,
    onCheckedChange: (Boolean) -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        // The whole row toggles the choice, so tapping the project's name checks it too.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .toggleable(value = isChecked, role = Role.Checkbox, onValueChange = onCheckedChange)
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null callback makes the checkbox display-only, so a tap is handled once, by the
            // row's toggleable.
            Checkbox(checked = isChecked, onCheckedChange = null)
            // The weight gives the text column all the row width left after the checkbox.
            Column(modifier = Modifier.weight(1f)) {
                Text(project.name, style = MaterialTheme.typography.titleMedium)
                Text(
                    "${project.pointsCount} pontos",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                if (isDownloaded) {
                    Text(
                        "Baixado no aparelho",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary
                    )
                    // A downloaded project without a recorded status shows every layer as not
                    // started, the same as an empty status.
                    Text(
                        "Mapa offline: ${(cacheStatus ?: ProjectOfflineMapCacheStatus(project.id, emptyMap())).summaryText()}",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}
