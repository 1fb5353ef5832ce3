package com.example.configuradorcameras

import android.content.Context

private suspend fun loadFirmwareAssetBytes(context: Context, assetName: String): ByteArray {
    return try {
        context.assets.open(assetName).use { it.readBytes() }
    } catch (ex: Exception) {
        // Any open or read failure, including a missing asset, surfaces as one
        // IllegalStateException carrying the asset name and the original cause.
        throw IllegalStateException(
            "Pacote de firmware não encontrado. Adicione $assetName em app/src/main/assets/ antes de atualizar.",
            ex
        )
    }
}
