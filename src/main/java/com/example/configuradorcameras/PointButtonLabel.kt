/*
 * Shows a point's code on a single line as the filled button's label.
 */
package com.example.configuradorcameras

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun PointButtonLabel(point: CcvPointUi) {
    Text(point.code, maxLines = 1)
}
