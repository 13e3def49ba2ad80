/*
 * Classification outcome: only isMatched is required, the other flags default to false and the
 * signal to null.
 */
package com.example

data class DetectionResult(
    val isMatched: Boolean,
    val isAd: Boolean = false,
    val isToxic: Boolean = false,
    val isBot: Boolean = false,
    val isRecommendedUnrelated: Boolean = false,
    val matchSignal: String? = null
)
