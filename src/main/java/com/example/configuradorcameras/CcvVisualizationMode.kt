package com.example.configuradorcameras

/**
 * Modo de exibição da rede CCV: lista ou mapa em tela cheia.
 */
private enum class CcvVisualizationMode {
    /**
     * Default mode; the enum is private, so only this file can use it.
     */
    List,
    FullscreenMap
}
