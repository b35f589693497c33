/*
 * Applies one fixed dark Material 3 color scheme, built from the shared palette values, to all
 * content wrapped in `VeltetiaTheme`.
 */
package com.veltetia.player.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

// Nebula 主题的深色配色，主题面板色的单一源。
private val VeltetiaColorScheme = darkColorScheme(
    primary = brandBlue,
    onPrimary = textPrimary,
    secondary = glowBlue,
    background = bgDark,
    onBackground = textPrimary,
    surface = panelDark,
    onSurface = textPrimary,
    onSurfaceVariant = textSecondary,
    surfaceVariant = panelDark2,
    outline = glassBorderColor,
    outlineVariant = listRowBorderColor,
)

@Composable
fun VeltetiaTheme(
    content: @Composable () -> Unit
) {
    // Nebula 主题只有一套设计，直接用深色配色
    @Suppress("UnusedVariable")
    val darkTheme = isSystemInDarkTheme()

    // The same scheme is passed whatever `isSystemInDarkTheme` returns.
    MaterialTheme(
        colorScheme = VeltetiaColorScheme,
        content = content
    )
}
