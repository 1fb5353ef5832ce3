/*
 * A callable taking no arguments that casts its CameraConfigViewModel receiver and calls
 * dismissPotentialCameraDialog each time invoke runs.
 */
package com.example.configuradorcameras

internal class DismissPotentialCameraDialogReference(receiver: Any) :
    kotlin.jvm.internal.FunctionReferenceImpl(
        0,
        receiver,
        CameraConfigViewModel::class.java,
        "dismissPotentialCameraDialog",
        "dismissPotentialCameraDialog()V",
        0,
    ),
    kotlin.jvm.functions.Function0<Any?> {
    override fun invoke() {
        (this.receiver as CameraConfigViewModel).dismissPotentialCameraDialog()
    }
}
