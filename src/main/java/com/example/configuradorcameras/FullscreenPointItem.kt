/*
 * Renders one entry of a lazy list of points as a fixed-width button that reports the point's code
 * to the callback when clicked. The index picks the point, and comparing its code with the
 * selected code picks the button style.
 */
package com.example.configuradorcameras

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class FullscreenPointItem(
    private val items: List<CcvPointUi>,
    private val selectedPointCode: String,
    private val onPointSelected: (String) -> Unit
) {
    // The selected point is drawn as a filled button, the others as outlined ones
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws.
        val item = items[index]
        if (item.code == selectedPointCode) {
            Button(
                onClick = remember(onPointSelected, item) { PointSelectButtonAction(onPointSelected, item) },
                modifier = Modifier.width(100.dp),
                content = { PointButtonLabel(item) }
            )
        } else {
            OutlinedButton(
                onClick = remember(onPointSelected, item) { PointSelectOutlinedAction(onPointSelected, item) },
                modifier = Modifier.width(100.dp),
                content = { OutlinedPointButtonLabel(item) }
            )
        }
    }
}
