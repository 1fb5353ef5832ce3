package com.example.configuradorcameras

/**
 * Outcome of one step of a multi-step camera operation; every step starts as PENDING and moves to
 * RUNNING, then to SUCCESS or ERROR.
 */
enum class OperationStepResult {
    /**
     * Declared in lifecycle order; SUCCESS and ERROR are the two end states.
     */
    PENDING,
    RUNNING,
    SUCCESS,
    ERROR
}

/**
 * One line of the steps dialog; details carries the error text of a failed step.
 */
data class OperationStepStatus(
    val title: String,
    val result: OperationStepResult = OperationStepResult.PENDING,
    val details: String? = null
)
