/*
 * Holds a guide's icon and four display strings, plus the callback run for its action.
 */
package com.example

import androidx.compose.ui.graphics.vector.ImageVector

private data class GuideContent(
    val icon: ImageVector,
    val counter: String,
    val title: String,
    val message: String,
    val action: String,
    val onAction: () -> Unit,
)
