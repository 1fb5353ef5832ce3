package com.example.configuradorcameras

/**
 * Bitrate choices of the video settings; CUSTOM takes the typed value, so its valueKbps is unused.
 */
enum class BitratePreset(val valueKbps: Int, val label: String) {
    /**
     * Values are in kbps and are shown as they are under the chips, for example "512 kbps".
     */
    MINIMUM(512, "Mínimo"),
    MEDIUM(1024, "Médio"),
    MAXIMUM(2048, "Máximo"),
    CUSTOM(0, "Personalizado")
}
