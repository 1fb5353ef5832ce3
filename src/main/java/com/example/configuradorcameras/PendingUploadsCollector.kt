/*
 * Forwards each SyncStatus a flow emits into the view model's UI state, replacing only
 * pendingUploadsCount with that status's pendingUploads value.
 */
package com.example.configuradorcameras

import com.example.configuradorcameras.models.SyncStatus
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class PendingUploadsCollector(
    private val model: SyncViewModel
) : FlowCollector<SyncStatus> {
    override suspend fun emit(value: SyncStatus) {
        model._uiState.update {
            it.copy(pendingUploadsCount = value.pendingUploads)
        }
    }
}
