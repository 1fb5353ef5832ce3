package com.example.configuradorcameras

/**
 * Progress of an occurrence report; Success may be replaced by a later Success with the final
 * sending outcome.
 */
sealed class OccurrenceSubmitState {
    object Idle : OccurrenceSubmitState()
    /**
     * Saving lasts until the first outcome, Success or Failure, is known.
     */
    object Saving : OccurrenceSubmitState()
    data class Success(val message: String) : OccurrenceSubmitState()
    data class Failure(val message: String) : OccurrenceSubmitState()
}
