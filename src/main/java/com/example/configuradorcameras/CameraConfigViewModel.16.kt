package com.example.configuradorcameras

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CameraConfigViewModel(
    private val pushoverRepository: PushoverRepository,
    private val _uiState: MutableStateFlow<CameraConfigUiState>
) : ViewModel() {

    fun sendStoredNotifications() {
        // A second call is ignored while a send is still in progress, so pending notifications are
        // not sent twice.
        if (_uiState.value.isSendingStoredNotifications) return
        viewModelScope.launch {
            // The previous success message is cleared so it cannot stay on screen while the new
            // send runs.
            _uiState.update { it.copy(successMessage = null, isSendingStoredNotifications = true) }
            pushoverRepository.sendPendingNotifications().onSuccess { message ->
                refreshStoredNotificationCount()
                _uiState.update { it.copy(successMessage = message, isMessageVisible = true, isSendingStoredNotifications = false) }
            }.onFailure { error ->
                _uiState.update { it.copy(errorMessage = error.message ?: "Erro ao enviar notificações.", isMessageVisible = true, isSendingStoredNotifications = false) }
            }
        }
    }

    private suspend fun refreshStoredNotificationCount() {
        val count = pushoverRepository.getStoredNotificationCount()
        _uiState.update { it.copy(pendingNotificationsCount = count) }
    }

    fun uploadPhoto(file: File, captureKind: PhotoCaptureKind = PhotoCaptureKind.FIELD_CAPTURE) {
        // The state is read once, when the call is made, so the record keeps the location, azimuth
        // and codes from the moment of capture, even if they change during the save.
        val currentState = _uiState.value
        // The capture time comes from this call, not from when the record is stored.
        val metadata = PhotoMetadata(latitude = currentState.latitude, longitude = currentState.longitude, azimuth = currentState.compassAzimuth, capturedAtMillis = System.currentTimeMillis())
        viewModelScope.launch {
            _uiState.update { it.copy(errorMessage = null, photoUploadState = PhotoUploadState.Saving) }
            // The result object covers storage failures. This block also catches exceptions thrown
            // outside it, so the upload state never stays at Saving.
            try {
                pushoverRepository.storePhotoRecord(
                    ip = currentState.ip,
                    osd1 = currentState.osd1,
                    osd2 = currentState.osd2,
                    projectCode = currentState.projectCode,
                    pointCode = currentState.pointCode,
                    captureKind = captureKind,
                    metadata = metadata,
                    file = file,
                ).onSuccess {
                    // Storing a photo record changes the pending count, so the count is refreshed
                    // before the success message appears.
                    refreshStoredNotificationCount()
                    _uiState.update { state -> state.copy(
                        successMessage = "Foto armazenada localmente. Upload para Firebase em segundo plano...",
                        errorMessage = null,
                        isMessageVisible = true,
                        photoUploadState = PhotoUploadState.Success("Foto registrada e armazenada localmente."),
                        lastPhotoDatabaseReferenceAtMillis = System.currentTimeMillis(),
                    ) }
                    // The upload runs in its own coroutine, so the Saving state finishes as soon
                    // as the local copy is stored.
                    viewModelScope.launch {
                        uploadPhotoInBackground(
                            captureKind = captureKind,
                            currentState = currentState,
                            file = file,
                            metadata = metadata,
                        )
                    }
                }.onFailure { error ->
                    val message = error.message ?: "Erro ao armazenar foto."
                    _uiState.update { it.copy(errorMessage = "Erro ao armazenar foto: $message", isMessageVisible = true, photoUploadState = PhotoUploadState.Failure(message)) }
                }
            } catch (error: Exception) {
                val message = error.message ?: "Erro ao processar foto."
                _uiState.update { it.copy(errorMessage = "Erro ao processar foto: $message", isMessageVisible = true, photoUploadState = PhotoUploadState.Failure(message)) }
            } finally {
                // The captured file is removed whether or not it could be stored.
                if (file.exists()) {
                    file.delete()
                }
            }
        }
    }

    fun markPhotoCaptureRequested() {
        // This marks the capture as in progress before the file exists. The state moves to Saving
        // once uploadPhoto is called.
        _uiState.update { it.copy(photoUploadState = PhotoUploadState.Capturing) }
    }

    fun resetOccurrenceSubmitState() {
        _uiState.update { it.copy(occurrenceSubmitState = OccurrenceSubmitState.Idle) }
    }
}
