/*
 * Holds one gaze reading; defaults describe no face, both axes at 0.5, uncalibrated, not on
 * target, no error.
 */
package com.example

private data class GazeSample(
    val facePresent: Boolean = false,
    val horizontal: Float = 0.5f,
    val vertical: Float = 0.5f,
    val calibrated: Boolean = false,
    val lookingAtTarget: Boolean = false,
    val error: String? = null,
)
