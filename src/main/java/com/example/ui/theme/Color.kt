/*
 * Declares shared Compose colors as ARGB hex literals whose leading FF byte makes each fully
 * opaque; the Natural group feeds the color scheme built in Theme.kt.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)

val Purple40 = Color(0xFF6650a4)
val PurpleGrey40 = Color(0xFF625b71)
val Pink40 = Color(0xFF7D5260)

// Zen custom colors
val ZenGreen = Color(0xFFA8E6CF)
val ZenPeach = Color(0xFFFFD3B6)
val ZenPink = Color(0xFFFFAAA6)
val DarkCharcoal = Color(0xFF121212)
val CardBackground = Color(0xFF1E1E1E)
val LightSage = Color(0xFFD4EDDA)

// Colors for the Natural theme
val NaturalBg = Color(0xFFFAF9F6)
/**
 * NaturalText serves as both onSurface and onBackground there, so body text keeps one color on
 * both layers.
 */
val NaturalText = Color(0xFF2D3028)
val NaturalSage = Color(0xFF748364)
val NaturalLightSage = Color(0xFFF2F4E8)
val NaturalBorder = Color(0xFFE9EBE0)
val NaturalBorderDark = Color(0xFFE1E6D3)
val NaturalHead = Color(0xFF1A1C18)
val NaturalSub = Color(0xFF8E9284)
val NaturalGreenAccent = Color(0xFF4A4D44)
