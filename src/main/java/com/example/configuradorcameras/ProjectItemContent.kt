package com.example.configuradorcameras

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.configuradorcameras.models.Project

internal fun LazyListScope.ProjectItemContent(
    items: List<Project>,
    uiState: State<ProjectSelectionUiState>,
    selectedProjectIds: MutableState<Set<String>>,
) {
    // Keying by project id keeps each card's state tied to its project when the list reorders.
    items(
        items = items,
        key = Project::id
    ) { project ->
        val isChecked = project.id in selectedProjectIds.value
        val isDownloaded = project.id in uiState.value.downloadedProjectIds
        // Null when no cache status is recorded for this project.
        val cacheStatus = uiState.value.projectMapCacheStatuses[project.id]
        ProjectDownloadCard(
            project = project,
            isChecked = isChecked,
            isDownloaded = isDownloaded,
            cacheStatus = cacheStatus,
            onCheckedChange = { checked ->
                selectedProjectIds.value = if (checked) {
                    selectedProjectIds.value + project.id
                } else {
                    selectedProjectIds.value - project.id
                }
            }
        )
    }
}
