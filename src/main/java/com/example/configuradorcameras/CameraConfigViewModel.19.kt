package com.example.configuradorcameras

import androidx.lifecycle.ViewModel
import kotlin.math.max
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

internal fun buildOsdSuffix(osd1: String?, osd2: String?): String? {
    val label1 = osd1?.trim().orEmpty()
    val label2 = osd2?.trim().orEmpty()
    return if (label1.isEmpty() && label2.isEmpty()) {
        null
    } else {
        val separator = if (label1.isNotEmpty() && label2.isNotEmpty()) "-" else ""
        "$label1$separator$label2"
    }
}

internal fun buildDefaultSsid(osd1: String, osd2: String): String {
    val raw = listOf(osd1, osd2).filter { it.isNotBlank() }.joinToString("-").ifBlank { "Camera" }
    val normalized = raw.filter { it.isLetterOrDigit() || it == '-' }.ifBlank { "Camera" }
    return normalized
}

class CameraConfigViewModel : ViewModel() {

    companion object

    private val _uiState = MutableStateFlow(CameraConfigUiState())

    private fun normalizeFirmwareVersionValue(raw: String?): String? {
        val candidate = raw
            ?.replace("", "\n")
            ?.replace("", "\n")
            ?.replace("", "\n")
            ?.lineSequence()
            ?.map { it.trim() }
            ?.firstOrNull { it.isNotEmpty() }
        return candidate
    }


    private fun compareFirmwareVersions(current: String, min: String): Int {
        val currentParts = parseVersionParts(current)
        val minParts = parseVersionParts(min)
        if (currentParts.isEmpty() || minParts.isEmpty()) {
            return current.compareTo(min)
        }
        val maxLength = max(currentParts.size, minParts.size)
        for (i in 0 until maxLength) {
            val currentPart = currentParts.getOrElse(i) { 0 }
            val minPart = minParts.getOrElse(i) { 0 }
            if (currentPart != minPart) {
                return currentPart.compareTo(minPart)
            }
        }
        return 0
    }

    private fun parseVersionParts(value: String): List<Int> =
        value.split(*charArrayOf()).mapNotNull { token -> token.toIntOrNull() }

    private fun applySnapshot(
        snapshot: CameraSnapshot,
        showStatusDialog: Boolean,
        overrideStatus: String? = null,
    ) {
        _uiState.update { state ->
            val persistent = snapshot.persistentConfig
            val inferredLabels = parseOsdLabels(snapshot.osdTemplate)
            val osd1 = persistent?.osd1
                ?: inferredLabels?.first
                ?: state.osd1
            val osd2 = persistent?.osd2
                ?: inferredLabels?.second
                ?: state.osd2
            val timeout = when {
                persistent?.wifiTimeoutSeconds != null -> persistent.wifiTimeoutSeconds.toString()
                snapshot.rawWifiTimeout != null -> snapshot.rawWifiTimeout
                else -> "600"
            }
            val ssid = persistent?.ssid
                ?: snapshot.ssid
                ?: buildDefaultSsid(osd1, osd2)
            val displaySsid = normalizeSsidForDisplay(ssid)
            val bitrateKbps = snapshot.videoBitrate
            val bitratePreset = when (bitrateKbps) {
                BitratePreset.MINIMUM.valueKbps -> BitratePreset.MINIMUM
                BitratePreset.MEDIUM.valueKbps -> BitratePreset.MEDIUM
                BitratePreset.MAXIMUM.valueKbps -> BitratePreset.MAXIMUM
                null -> state.bitratePreset
                else -> BitratePreset.CUSTOM
            }
            val bitrateCustom = if (bitratePreset == BitratePreset.CUSTOM) {
                snapshot.videoBitrate?.toString() ?: state.bitrateCustomValue
            } else {
                state.bitrateCustomValue
            }
            val fpsValue = snapshot.videoFps
            val fpsPreset = when (fpsValue) {
                FpsPreset.MINIMUM.value -> FpsPreset.MINIMUM
                FpsPreset.MEDIUM.value -> FpsPreset.MEDIUM
                FpsPreset.MAXIMUM.value -> FpsPreset.MAXIMUM
                null -> state.fpsPreset
                else -> FpsPreset.CUSTOM
            }
            val fpsCustom = if (fpsPreset == FpsPreset.CUSTOM) {
                snapshot.videoFps?.toString() ?: state.fpsCustomValue
            } else {
                state.fpsCustomValue
            }
            val effectiveStatus = overrideStatus ?: if (showStatusDialog) {
                "Configurações sincronizadas com a câmera."
            } else {
                state.statusMessage
            }
            state.copy(
                osd1 = osd1,
                osd2 = osd2,
                wifiTimeoutSeconds = timeout,
                ssid = displaySsid,
                errorMessage = null,
                statusMessage = effectiveStatus,
                showStatusDialog = showStatusDialog && !effectiveStatus.isNullOrBlank(),
                cameraData = snapshot,
                connected = true,
                isRequestingStatus = false,
                mirrorValue = snapshot.mirror,
                flipValue = snapshot.flip,
                videoBitrateKbps = snapshot.videoBitrate,
                bitratePreset = bitratePreset,
                bitrateCustomValue = bitrateCustom,
                videoFpsValue = snapshot.videoFps,
                fpsPreset = fpsPreset,
                fpsCustomValue = fpsCustom,
                videoCodecValue = snapshot.videoCodec,
                persistentConfig = persistent ?: state.persistentConfig,
            )
        }
    }

    // Replaces the label suffix of the OSD template (the part after the last '~') with the new labels.
    private fun resolveOsdTemplate(osd1: String, osd2: String, currentTemplate: String?): String? {
        val suffix = buildOsdSuffix(osd1, osd2) ?: return null
        if (!currentTemplate.isNullOrBlank()) {
            val parsed = parseOsdLabels(currentTemplate)
            if (parsed != null) {
                val desiredSuffix = buildOsdSuffix(parsed.first, parsed.second)
                if (desiredSuffix != null && desiredSuffix.isNotEmpty() && currentTemplate.endsWith(desiredSuffix)) {
                    return currentTemplate.removeSuffix(desiredSuffix) + suffix
                }
            }
            if (currentTemplate.contains('~')) {
                val base = currentTemplate.substringBeforeLast('~') + "~"
                return base + suffix
            }
        }
        return buildString {
            append(suffix)
        }
    }

    private fun parseOsdLabels(template: String?): Pair<String, String>? {
        if (template.isNullOrBlank()) return null
        val suffix = template.substringAfterLast('~', "").trim()
        if (suffix.isBlank()) return null
        val parts = suffix.split(*charArrayOf(), limit = 2)
        if (parts.size < 2) return null
        val osd1 = parts[0].trim()
        val osd2 = parts[1].trim()
        if (osd1.isEmpty() && osd2.isEmpty()) return null
        return osd1 to osd2
    }

}
