/*
 * Defines two photo capture kinds, each pairing a key string with a label text.
 */
package com.example.configuradorcameras

enum class PhotoCaptureKind(
    val storageKey: String,
    val label: String,
) {
    FIELD_CAPTURE(
        storageKey = "field_capture",
        label = "registro fotografico",
    ),
    VALIDATION_VISADA(
        storageKey = "validation_visada",
        label = "visada da camera",
    ),
}
