/*
 * Immutable snapshot of firmware-update progress: stage, percent, byte counts and console text.
 */
package com.example.configuradorcameras

data class FirmwareUpdateMonitorState(
    val isActive: Boolean = false,
    val stageLabel: String? = null,
    val progressPercent: Int? = null,
    val bytesProcessed: Long? = null,
    val totalBytes: Long? = null,
    val consoleText: String = "",
    val isIndeterminate: Boolean = false
) {
    /**
     * Byte counts and the indeterminate flag alone never make this true; a blank stage label or
     * blank console text is ignored.
     */
    val hasVisibleContent: Boolean
        get() = isActive ||
            !stageLabel.isNullOrBlank() ||
            progressPercent != null ||
            consoleText.isNotBlank()
}
