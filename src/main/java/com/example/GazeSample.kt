/*
 * Holds one gaze reading; defaults describe no face, both axes at 0.5, uncalibrated, not looking
 * at the screen, no message.
 */
package com.example

data class GazeSample(
    val facePresent: Boolean = false,
    val horizontal: Float = 0.5f,
    val vertical: Float = 0.5f,
    val calibrated: Boolean = false,
    val lookingAtScreen: Boolean = false,
    val message: String? = null,
)
