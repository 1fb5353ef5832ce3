/*
 * Bound, zero-argument reference to a CameraConfigViewModel; invoke casts the stored receiver and
 * calls dismissOverlayRestartDialog on it.
 */
package com.example.configuradorcameras

internal class DismissOverlayRestartDialogReference(receiver: Any) :
    kotlin.jvm.internal.FunctionReferenceImpl(
        0,
        receiver,
        CameraConfigViewModel::class.java,
        "dismissOverlayRestartDialog",
        "dismissOverlayRestartDialog()V",
        0,
    ),
    kotlin.jvm.functions.Function0<Any?> {
    override fun invoke() {
        (this.receiver as CameraConfigViewModel).dismissOverlayRestartDialog()
    }
}
