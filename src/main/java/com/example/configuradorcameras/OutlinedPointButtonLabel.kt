/*
 * Shows a point's code on a single line as the outlined button's label.
 */
package com.example.configuradorcameras

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun OutlinedPointButtonLabel(point: CcvPointUi) {
    Text(point.code, maxLines = 1)
}
