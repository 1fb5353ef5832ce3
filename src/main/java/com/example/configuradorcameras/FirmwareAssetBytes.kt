/*
 * Loads a named firmware package from app assets fully into memory, reading on the IO dispatcher.
 */
package com.example.configuradorcameras

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadFirmwareAssetBytes(context: Context, assetName: String): ByteArray {
    return withContext(Dispatchers.IO) {
        try {
            context.assets.open(assetName).use { it.readBytes() }
        } catch (ex: Exception) {
            // Any open or read failure is reported as a missing package, with the original
            // exception kept as the cause.
            throw IllegalStateException(
                "Pacote de firmware não encontrado. Adicione $assetName em app/src/main/assets/ antes de atualizar.",
                ex
            )
        }
    }
}
