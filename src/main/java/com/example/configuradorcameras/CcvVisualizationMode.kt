package com.example.configuradorcameras

/**
 * Modo de exibição da rede CCV: lista ou mapa em tela cheia.
 */
internal enum class CcvVisualizationMode {
    /**
     * Default mode, the point list.
     */
    List,
    FullscreenMap
}
