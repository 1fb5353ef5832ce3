package com.example.configuradorcameras.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Plain Material 3 theme of the app: the default light or dark colour scheme, following the
 * system setting, with the default typography and shapes.
 */
@Composable
fun ConfiguradorCamerasTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // The built-in Material 3 schemes are used unchanged, and only darkTheme chooses between them.
    val colorScheme = if (darkTheme) darkColorScheme() else lightColorScheme()
    MaterialTheme(
        colorScheme = colorScheme,
        content = content
    )
}
