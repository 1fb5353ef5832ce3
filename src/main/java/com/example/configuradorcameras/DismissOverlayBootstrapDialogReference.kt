/*
 * Wraps a CameraConfigViewModel receiver so that calling invoke with no arguments casts it and
 * runs dismissOverlayBootstrapDialog.
 */
package com.example.configuradorcameras

internal class DismissOverlayBootstrapDialogReference(receiver: Any) :
    kotlin.jvm.internal.FunctionReferenceImpl(
        0,
        receiver,
        CameraConfigViewModel::class.java,
        "dismissOverlayBootstrapDialog",
        "dismissOverlayBootstrapDialog()V",
        0,
    ),
    kotlin.jvm.functions.Function0<Any?> {
    override fun invoke() {
        (this.receiver as CameraConfigViewModel).dismissOverlayBootstrapDialog()
    }
}
