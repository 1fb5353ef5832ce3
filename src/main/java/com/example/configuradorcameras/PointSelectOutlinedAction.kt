/*
 * Click handler for outlined point buttons that reports the captured point's code.
 */
package com.example.configuradorcameras

internal class PointSelectOutlinedAction(
    private val onPointSelected: (String) -> Unit,
    private val point: CcvPointUi
) : () -> Unit {
    override fun invoke() = onPointSelected(point.code)
}
