/*
 * The app's Material typography: the Material 3 defaults, passed to MaterialTheme in Theme.kt.
 */
package com.example.ui.theme

val Typography = androidx.compose.material3.Typography()
