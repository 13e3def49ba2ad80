/*
 * Stand-in for MediaPipe's vision RunningMode and ImageProcessingOptions (not served here).
 */
package com.google.mediapipe.tasks.vision.core

/**
 * Only IMAGE exists here, whereas MediaPipe's RunningMode also offers VIDEO and LIVE_STREAM.
 */
enum class RunningMode { IMAGE }

class ImageProcessingOptions private constructor(val rotationDegrees: Int) {
    class Builder {
        private var rotation = 0
        fun setRotationDegrees(degrees: Int): Builder = apply { rotation = degrees }
        fun build(): ImageProcessingOptions = ImageProcessingOptions(rotation)
    }

    companion object {
        @JvmStatic fun builder(): Builder = Builder()
    }
}
