/*
 * Runs a front-camera gaze prototype. start loads a face landmark model, then binds a preview and
 * an RGBA analysis stream to the activity's lifecycle. Each analyzed frame runs on one background
 * thread, at most one every 100 ms: it becomes a bitmap, goes through the landmarker, and is
 * reduced to a horizontal and vertical iris position averaged over both eyes. calibrateCenter can
 * store the latest raw position as the center, after which evaluate re-centres values on 0.5 and
 * flags looking-at-screen. Every result goes through publish to onSample on the main thread, and
 * close releases everything once, the model after the analysis thread has finished.
 */
package com.example

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.ImageProcessingOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Owns the camera binding and the model for one screen; start must run before frames flow, and
 * close ends the controller for good because closed is never reset.
 */
class EyeGazePrototypeController(
    private val context: Context,
    private val previewView: PreviewView,
    private val lifecycleOwner: ComponentActivity,
    private val onSample: (GazeSample) -> Unit,
) {
    /**
     * A single thread means analyze never runs concurrently, so lastAnalysisAt needs no
     * synchronization.
     */
    private val cameraExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private var faceLandmarker: FaceLandmarker? = null
    private var cameraProvider: ProcessCameraProvider? = null
    private var previewUseCase: Preview? = null
    private var analysisUseCase: ImageAnalysis? = null
    /**
     * These fields are written on the analysis thread and read on the main thread, hence volatile.
     */
    @Volatile private var lastSample = GazeSample()
    @Volatile private var lastRawHorizontal = 0.5f
    @Volatile private var lastRawVertical = 0.5f
    /**
     * Null until calibrateCenter runs; evaluate and analyze treat a null center as uncalibrated.
     */
    @Volatile private var centerHorizontal: Float? = null
    @Volatile private var centerVertical: Float? = null
    /**
     * Checked by the provider listener, so a close that lands before the provider resolves
     * prevents any binding.
     */
    @Volatile private var closed = false
    private var lastAnalysisAt = 0L

    fun start() {
        try {
            val options = FaceLandmarker.FaceLandmarkerOptions.builder()
                .setBaseOptions(
                    BaseOptions.builder()
                        .setModelAssetPath("face_landmarker.task")
                        .build(),
                )
                .setRunningMode(RunningMode.IMAGE)
                .setNumFaces(1)
                .setMinFaceDetectionConfidence(0.55f)
                .setMinFacePresenceConfidence(0.55f)
                .setMinTrackingConfidence(0.55f)
                .build()
            faceLandmarker = FaceLandmarker.createFromOptions(context, options)
        } catch (_: Exception) {
            // On model failure an error sample is published and start returns before requesting
            // the camera, so no frames are ever analyzed.
            publish(GazeSample(message = "Моделот не може да се вчита"))
            return
        }
        // The provider resolves asynchronously; the listener runs on the main executor, where
        // CameraX lifecycle binding is done.
        val providerFuture = ProcessCameraProvider.getInstance(context)
        providerFuture.addListener(
            {
                try {
                    if (closed) return@addListener
                    val provider = providerFuture.get()
                    val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
                    // KEEP_ONLY_LATEST drops frames that arrive while analyze is busy, and
                    // RGBA_8888 output is what toBitmapRgba copies directly into an ARGB_8888
                    // bitmap.
                    val analysis = ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                        .build()
                    analysis.setAnalyzer(cameraExecutor) { analyze(it) }
                    provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_FRONT_CAMERA, preview, analysis)
                    // Stored only after a successful bind, so close unbinds only what was actually
                    // bound.
                    cameraProvider = provider
                    previewUseCase = preview
                    analysisUseCase = analysis
                } catch (_: Exception) {
                    publish(
                        GazeSample(
                            message = "Предната камера не е достапна",
                        ),
                    )
                }
            },
            ContextCompat.getMainExecutor(context),
        )
    }

    fun calibrateCenter() {
        // Without a face in the latest sample the raw values belong to an older frame, so the call
        // is ignored.
        if (!lastSample.facePresent) return
        centerHorizontal = lastRawHorizontal
        centerVertical = lastRawVertical
        // With the center equal to the raw values both offsets are zero, so this sample reads 0.5,
        // 0.5 and looking at screen.
        publish(evaluate(lastRawHorizontal, lastRawVertical, calibrated = true))
    }

    /**
     * Yields a pair only when both axes are set; calibrateCenter always assigns them together.
     */
    fun calibratedCenter(): Pair<Float, Float>? = centerHorizontal?.let { horizontal ->
        centerVertical?.let { vertical -> horizontal to vertical }
    }

    private fun analyze(image: ImageProxy) {
        val now = SystemClock.uptimeMillis()
        // A frame within 100 ms of the last analyzed one is closed unused, capping analysis at
        // about ten frames per second.
        if (now - lastAnalysisAt < 100L) {
            image.close()
            return
        }
        lastAnalysisAt = now
        try {
            val bitmap = image.toBitmapRgba()
            val mpImage = BitmapImageBuilder(bitmap).build()
            // The sensor rotation is passed to the landmarker rather than applied to the bitmap.
            val processing = ImageProcessingOptions.builder()
                .setRotationDegrees(image.imageInfo.rotationDegrees)
                .build()
            val result = faceLandmarker?.detect(mpImage, processing)
            val landmarks = result?.faceLandmarks()?.firstOrNull()
            // estimateGaze reads indices up to 477, so fewer than 478 landmarks is handled like no
            // face.
            if (landmarks != null && landmarks.size >= 478) {
                val gaze = estimateGaze(landmarks)
                lastRawHorizontal = gaze.first
                lastRawVertical = gaze.second
                publish(evaluate(gaze.first, gaze.second, calibrated = centerHorizontal != null))
            } else {
                // No face: a default sample that keeps only whether a center is set.
                publish(
                    GazeSample(
                        calibrated = centerHorizontal != null,
                    ),
                )
            }
            mpImage.close()
            bitmap.recycle()
        } catch (_: Exception) {
            // Any conversion or detection failure becomes a retry-message sample instead of
            // stopping the analyzer.
            publish(
                GazeSample(
                    calibrated = centerHorizontal != null,
                    message = "Несигурен кадар · обиди се повторно",
                ),
            )
        } finally {
            // The ImageProxy is closed on every path; CameraX delivers the next frame only after
            // that.
            image.close()
        }
    }

    /**
     * Re-centres raw gaze on the calibration point. Example: center (0.40, 0.55) and raw (0.50,
     * 0.60) give offsets 0.10 and 0.05, within 0.16 and 0.20, so looking is true and the output is
     * (0.60, 0.55); raw horizontal 0.60 gives offset 0.20 and looking false.
     */
    private fun evaluate(horizontal: Float, vertical: Float, calibrated: Boolean): GazeSample {
        val centerH = centerHorizontal
        val centerV = centerVertical
        val looking = calibrated &&
            centerH != null &&
            centerV != null &&
            abs(horizontal - centerH) <= 0.16f &&
            abs(vertical - centerV) <= 0.20f
        return GazeSample(
            facePresent = true,
            horizontal = if (centerH != null) (0.5f + horizontal - centerH).coerceIn(0f, 1f) else horizontal,
            vertical = if (centerV != null) (0.5f + vertical - centerV).coerceIn(0f, 1f) else vertical,
            calibrated = calibrated,
            lookingAtScreen = looking,
        )
    }

    private fun average(points: List<NormalizedLandmark>, indices: IntRange, value: (NormalizedLandmark) -> Float): Float =
        indices.map { value(points[it]) }.average().toFloat()

    /**
     * Places the iris centre inside the eye's bounding box on each axis, 0 at the minimum edge and
     * 1 at the maximum. Example: eye x from 0.30 to 0.40 with iris x 0.37 gives 0.7.
     */
    private fun normalizedIris(
        points: List<NormalizedLandmark>,
        iris: IntRange,
        eye: List<Int>,
    ): Pair<Float, Float> {
        val irisX = average(points, iris) { it.x() }
        val irisY = average(points, iris) { it.y() }
        val eyeX = eye.map { points[it].x() }
        val eyeY = eye.map { points[it].y() }
        // The span is floored at 0.0001 so a collapsed box cannot divide by zero, and the clamp
        // pins iris points outside the box to 0 or 1.
        val horizontal = ((irisX - eyeX.min()) / (eyeX.max() - eyeX.min()).coerceAtLeast(0.0001f)).coerceIn(0f, 1f)
        val vertical = ((irisY - eyeY.min()) / (eyeY.max() - eyeY.min()).coerceAtLeast(0.0001f)).coerceIn(0f, 1f)
        return horizontal to vertical
    }

    private fun estimateGaze(points: List<NormalizedLandmark>): Pair<Float, Float> {
        // Each eye uses its own iris range and four contour points; the result is the plain mean
        // of both eyes on each axis.
        val left = normalizedIris(points, 468..472, listOf(33, 133, 159, 145))
        val right = normalizedIris(points, 473..477, listOf(362, 263, 386, 374))
        return ((left.first + right.first) / 2f) to ((left.second + right.second) / 2f)
    }

    private fun publish(sample: GazeSample) {
        // lastSample is set on the calling thread right away, so calibrateCenter sees face
        // presence before the posted callback runs.
        lastSample = sample
        ContextCompat.getMainExecutor(context).execute { onSample(sample) }
    }

    fun close() {
        // A second call returns immediately.
        if (closed) return
        closed = true
        try {
            // Only bound use cases are unbound, and unbind errors are swallowed so the model and
            // executor are still released.
            val boundUseCases = listOfNotNull(previewUseCase, analysisUseCase)
            if (boundUseCases.isNotEmpty()) {
                cameraProvider?.unbind(*boundUseCases.toTypedArray())
            }
        } catch (_: Exception) { }
        previewUseCase = null
        analysisUseCase = null
        cameraProvider = null
        // shutdownNow drops queued analyses and a running one is waited for, so the model is
        // closed only once no frame uses it; the executor cannot be reused.
        cameraExecutor.shutdownNow()
        try { cameraExecutor.awaitTermination(1, TimeUnit.SECONDS) } catch (_: InterruptedException) { }
        try { faceLandmarker?.close() } catch (_: Exception) { }
        faceLandmarker = null
    }

    // Copies an RGBA_8888 frame into a bitmap, cropping away row padding.
    private fun ImageProxy.toBitmapRgba(): Bitmap {
        val plane = planes[0]
        val buffer = plane.buffer
        buffer.rewind()
        val pixelStride = plane.pixelStride
        val rowStride = plane.rowStride
        // rowStride is bytes per row including padding; dividing by pixelStride gives the padded
        // width in pixels, so copyPixelsFromBuffer consumes the buffer exactly. Example: width
        // 640, rowStride 2688, pixelStride 4 gives 672, and the extra 32 columns are cropped.
        val paddedWidth = rowStride / pixelStride
        val padded = Bitmap.createBitmap(paddedWidth, height, Bitmap.Config.ARGB_8888)
        padded.copyPixelsFromBuffer(buffer)
        // Without padding the copied bitmap already has the right size and is returned as is.
        if (paddedWidth == width) return padded
        return Bitmap.createBitmap(padded, 0, 0, width, height).also { padded.recycle() }
    }
}
