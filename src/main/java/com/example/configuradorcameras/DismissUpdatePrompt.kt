/*
 * Wraps the view model's update-prompt dismissal as a no-argument callback.
 */
package com.example.configuradorcameras

internal class DismissUpdatePrompt(
    private val viewModel: CameraConfigViewModel
) : () -> Unit {
    override fun invoke() = viewModel.dismissUpdatePrompt()
}
