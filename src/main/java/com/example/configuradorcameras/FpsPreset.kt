package com.example.configuradorcameras

/**
 * Frame rate choices of the video settings; CUSTOM takes the typed value, so its value is unused.
 */
enum class FpsPreset(val value: Int, val label: String) {
    /**
     * Rates rise in declaration order: 10, 15 and 20.
     */
    MINIMUM(10, "Mínimo"),
    MEDIUM(15, "Médio"),
    MAXIMUM(20, "Máximo"),
    CUSTOM(0, "Personalizado")
}
