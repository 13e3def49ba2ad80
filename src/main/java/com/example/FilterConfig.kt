/*
 * Holds each filter category's on/off switch with its integer threshold or sensitivity, plus a
 * recommended-content switch.
 */
package com.example

data class FilterConfig(
    val adsEnabled: Boolean,
    val adsThreshold: Int,
    val toxicityEnabled: Boolean,
    val toxicitySensitivity: Int,
    val botsEnabled: Boolean,
    val botsSensitivity: Int,
    val angerEnabled: Boolean,
    val angerSensitivity: Int,
    val recommendedEnabled: Boolean
)
