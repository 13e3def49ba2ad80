/*
 * Wraps app content in MaterialTheme with one fixed light scheme built from the Natural palette,
 * so composables read their colors from that scheme.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Color roles not passed here keep the defaults of lightColorScheme.
 */
private val NaturalColorScheme = lightColorScheme(
    primary = NaturalSage,
    onPrimary = Color.White,
    secondary = NaturalSub,
    onSecondary = Color.White,
    tertiary = NaturalGreenAccent,
    surface = Color.White,
    surfaceVariant = NaturalLightSage,
    onSurface = NaturalText,
    onSurfaceVariant = NaturalHead,
    background = NaturalBg,
    onBackground = NaturalText,
    outline = NaturalBorder
)

@Composable
fun MyApplicationTheme(
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = NaturalColorScheme,
        typography = Typography,
        content = content
    )
}
