/*
 * Stand-in for MediaPipe's FaceLandmarker (not served here), with only the members the two camera
 * files call. createFromOptions reads the model asset as the real one does and throws when it is
 * missing. The stand-in cannot run a face model, so detect finds no face.
 */
package com.google.mediapipe.tasks.vision.facelandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.ImageProcessingOptions
import com.google.mediapipe.tasks.vision.core.RunningMode

/**
 * Carries only the landmark lists, whereas MediaPipe's result also has optional blendshapes and
 * transformation matrices and a timestamp.
 */
class FaceLandmarkerResult(private val landmarks: List<List<NormalizedLandmark>>) {
    fun faceLandmarks(): List<List<NormalizedLandmark>> = landmarks
}

class FaceLandmarker private constructor(private val options: FaceLandmarkerOptions, private var model: ByteArray?) {
    /**
     * Ignores the image and the rotation options and always returns an empty landmark list,
     * whereas MediaPipe runs the face model on the image.
     */
    fun detect(image: MPImage, options: ImageProcessingOptions): FaceLandmarkerResult {
        check(model != null) { "FaceLandmarker is closed" }
        return FaceLandmarkerResult(emptyList())
    }

    fun close() {
        model = null
    }

    class FaceLandmarkerOptions private constructor(
        val baseOptions: BaseOptions,
        val runningMode: RunningMode,
        val numFaces: Int,
        val minFaceDetectionConfidence: Float,
        val minFacePresenceConfidence: Float,
        val minTrackingConfidence: Float,
    ) {
        class Builder {
            private var baseOptions = BaseOptions.builder().build()
            private var runningMode = RunningMode.IMAGE
            private var numFaces = 1
            private var detection = 0.5f
            private var presence = 0.5f
            private var tracking = 0.5f
            fun setBaseOptions(value: BaseOptions): Builder = apply { baseOptions = value }
            fun setRunningMode(value: RunningMode): Builder = apply { runningMode = value }
            fun setNumFaces(value: Int): Builder = apply { numFaces = value }
            fun setMinFaceDetectionConfidence(value: Float): Builder = apply { detection = value }
            fun setMinFacePresenceConfidence(value: Float): Builder = apply { presence = value }
            fun setMinTrackingConfidence(value: Float): Builder = apply { tracking = value }
            fun build(): FaceLandmarkerOptions =
                FaceLandmarkerOptions(baseOptions, runningMode, numFaces, detection, presence, tracking)
        }

        companion object {
            @JvmStatic fun builder(): Builder = Builder()
        }
    }

    companion object {
        @JvmStatic
        fun createFromOptions(context: Context, options: FaceLandmarkerOptions): FaceLandmarker {
            val model = context.assets.open(options.baseOptions.modelAssetPath).use { it.readBytes() }
            return FaceLandmarker(options, model)
        }
    }
}
