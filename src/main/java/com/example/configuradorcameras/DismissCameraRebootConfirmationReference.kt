/*
 * Binds a CameraConfigViewModel as a zero-argument callable; invoke casts the receiver and
 * forwards to dismissCameraRebootConfirmation with no result.
 */
package com.example.configuradorcameras

internal class DismissCameraRebootConfirmationReference(receiver: Any) :
    kotlin.jvm.internal.FunctionReferenceImpl(
        0,
        receiver,
        CameraConfigViewModel::class.java,
        "dismissCameraRebootConfirmation",
        "dismissCameraRebootConfirmation()V",
        0,
    ),
    kotlin.jvm.functions.Function0<Any?> {
    override fun invoke() {
        (this.receiver as CameraConfigViewModel).dismissCameraRebootConfirmation()
    }
}
