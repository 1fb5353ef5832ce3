/*
 * Turns a CameraConfigViewModel into a no-argument callable whose invoke casts the receiver and
 * runs confirmOverlayBootstrap.
 */
package com.example.configuradorcameras

internal class ConfirmOverlayBootstrapReference(receiver: Any) :
    kotlin.jvm.internal.FunctionReferenceImpl(
        0,
        receiver,
        CameraConfigViewModel::class.java,
        "confirmOverlayBootstrap",
        "confirmOverlayBootstrap()V",
        0,
    ),
    kotlin.jvm.functions.Function0<Any?> {
    override fun invoke() {
        (this.receiver as CameraConfigViewModel).confirmOverlayBootstrap()
    }
}
