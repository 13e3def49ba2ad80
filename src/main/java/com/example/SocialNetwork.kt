/*
 * Pairs a network's display name, app package and icon vector.
 */
package com.example

import androidx.compose.ui.graphics.vector.ImageVector

data class SocialNetwork(val name: String, val packageName: String, val icon: ImageVector)
