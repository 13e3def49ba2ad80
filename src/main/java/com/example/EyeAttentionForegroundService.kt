/*
 * Runs a camera foreground service that feeds front-camera frames through a MediaPipe face
 * landmarker and publishes an attention state to EyeAttentionSessionState. onStartCommand reads
 * the expected gaze center from the intent, promotes the service to a camera-type foreground
 * service with a STOP action, and starts the shared session. On the first start it also loads the
 * model and binds a CameraX ImageAnalysis use case to this service's lifecycle. Each analyzed
 * frame is turned into a bitmap, its landmarks are reduced to gaze and eye-openness values, and
 * those values update liveness and the LOOKING/LOOKING_AWAY/NO_FACE/UNCERTAIN state. onDestroy
 * unbinds the camera, waits for the analysis thread, resets the shared state and closes the
 * landmarker.
 */
package com.example

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.ImageProcessingOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class EyeAttentionForegroundService : LifecycleService() {
    private var cameraProvider: ProcessCameraProvider? = null
    private var faceLandmarker: FaceLandmarker? = null
    /**
     * Analyzer callbacks run one at a time on this single thread, so lastAnalysisAt is read and
     * written from that thread only.
     */
    private val cameraExecutor = Executors.newSingleThreadExecutor()
    /**
     * Uptime of the last frame that was actually analyzed; the starting value of 0 lets the first
     * frame through.
     */
    private var lastAnalysisAt = 0L
    /**
     * Expected gaze position in the 0..1 eye-box space that normalizedIris produces; it defaults
     * to the middle and is replaced on every start command.
     */
    private var centerHorizontal = 0.5f
    private var centerVertical = 0.5f

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // The notification's STOP action sends this intent, and it revokes the stored
        // eye-verification consent before the service stops.
        if (intent?.action == ACTION_STOP) {
            EyeVerificationConsentStore.disable(this)
            stopSelf()
            return START_NOT_STICKY
        }
        // A missing intent or a missing extra falls back to 0.5, the middle of the eye box.
        centerHorizontal = intent?.getFloatExtra(EXTRA_CENTER_X, 0.5f) ?: 0.5f
        centerVertical = intent?.getFloatExtra(EXTRA_CENTER_Y, 0.5f) ?: 0.5f
        // The service is promoted before the camera is bound, so the camera is only opened while
        // the ongoing notification is showing.
        startAsForeground()
        EyeAttentionSessionState.start()
        Log.i("IceSafeEyeSession", "Foreground eye session started from visible activity")
        // A repeated start command only refreshes the center and restarts the session state; the
        // landmarker and camera are created once per service instance.
        if (faceLandmarker == null) startCameraAnalysis()
        return START_NOT_STICKY
    }

    private fun startAsForeground() {
        val stopIntent = Intent(this, EyeAttentionForegroundService::class.java).setAction(ACTION_STOP)
        // The stop and open PendingIntents use different request codes, and FLAG_UPDATE_CURRENT
        // refreshes an existing one on each start.
        val stopPending = PendingIntent.getService(this, 4012, stopIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val openIntent = Intent(this, EyeVerificationPrototypeActivity::class.java)
        val openPending = PendingIntent.getActivity(this, 4013, openIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_view)
            .setContentTitle("ICE SAFE Eye Verification · DEMO")
            .setContentText("Локална проверка во реално време · ништо не се зачувува")
            .setContentIntent(openPending)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "STOP", stopPending)
            .build()
        // The camera foreground type is passed only on Q and later; 0 is used on older versions.
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            notification,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA else 0
        )
    }

    private fun startCameraAnalysis() {
        try {
            // IMAGE mode runs a synchronous detection on each bitmap and tracks a single face; if
            // the model fails to load, the state is marked UNCERTAIN and the service stops.
            faceLandmarker = FaceLandmarker.createFromOptions(
                this,
                FaceLandmarker.FaceLandmarkerOptions.builder()
                    .setBaseOptions(BaseOptions.builder().setModelAssetPath("face_landmarker.task").build())
                    .setRunningMode(RunningMode.IMAGE)
                    .setNumFaces(1)
                    .setMinFaceDetectionConfidence(0.55f)
                    .setMinFacePresenceConfidence(0.55f)
                    .setMinTrackingConfidence(0.55f)
                    .build()
            )
        } catch (_: Exception) {
            EyeAttentionSessionState.update(EyeAttentionState.UNCERTAIN)
            stopSelf()
            return
        }
        val future = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main thread once the provider is ready, and binding to this
        // LifecycleService ties the camera to the service's lifetime.
        future.addListener({
            try {
                cameraProvider = future.get()
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                    .build()
                analysis.setAnalyzer(cameraExecutor) { analyze(it) }
                // Clears any earlier bindings on the provider before the front camera is bound.
                cameraProvider?.unbindAll()
                cameraProvider?.bindToLifecycle(this, CameraSelector.DEFAULT_FRONT_CAMERA, analysis)
                Log.i("IceSafeEyeSession", "Front camera analysis bound to foreground lifecycle")
            } catch (_: Exception) {
                Log.e("IceSafeEyeSession", "Unable to bind front camera analysis")
                EyeAttentionSessionState.update(EyeAttentionState.UNCERTAIN)
                stopSelf()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Every path closes the ImageProxy, which CameraX needs before it can deliver the next frame.
     */
    private fun analyze(image: ImageProxy) {
        // Analyze at most one frame every 100 ms.
        val now = SystemClock.uptimeMillis()
        // Example: a frame at 1050 ms after one analyzed at 1000 ms is closed and skipped, while
        // one at 1100 ms is analyzed.
        if (now - lastAnalysisAt < 100) {
            image.close()
            return
        }
        // The timestamp is set before detection, so a frame that fails still holds off the next
        // 100 ms.
        lastAnalysisAt = now
        try {
            val bitmap = image.toBitmapRgba()
            val mpImage = BitmapImageBuilder(bitmap).build()
            // The bitmap stays unrotated, and the sensor rotation is passed to the landmarker
            // instead.
            val options = ImageProcessingOptions.builder().setRotationDegrees(image.imageInfo.rotationDegrees).build()
            val result = faceLandmarker?.detect(mpImage, options)
            val landmarks = result?.faceLandmarks()?.firstOrNull()
            // With fewer than 478 points there are no iris landmarks (468..477) to compute gaze
            // from, so the frame is reported as NO_FACE.
            if (landmarks == null || landmarks.size < 478) {
                EyeAttentionSessionState.update(EyeAttentionState.NO_FACE)
            } else {
                val gaze = estimateGaze(landmarks)
                val openness = estimateEyeOpenness(landmarks)
                EyeAttentionSessionState.updatePassiveLiveness(
                    eyeOpenness = openness,
                    headX = landmarks[1].x(),
                    headY = landmarks[1].y()
                )
                // Example: with center 0.5/0.5, a gaze of (0.63, 0.42) is off by 0.13 and 0.08,
                // giving LOOKING; a gaze x of 0.70 is off by 0.20, giving LOOKING_AWAY.
                val looking = kotlin.math.abs(gaze.first - centerHorizontal) <= 0.16f &&
                    kotlin.math.abs(gaze.second - centerVertical) <= 0.20f
                EyeAttentionSessionState.update(if (looking) EyeAttentionState.LOOKING else EyeAttentionState.LOOKING_AWAY)
            }
            mpImage.close()
            bitmap.recycle()
        } catch (_: Exception) {
            Log.w("IceSafeEyeSession", "Frame analysis uncertain")
            EyeAttentionSessionState.update(EyeAttentionState.UNCERTAIN)
        } finally {
            image.close()
        }
    }

    /**
     * Mean of one coordinate over a run of landmark indices, such as the five points of one iris.
     */
    private fun average(points: List<NormalizedLandmark>, range: IntRange, axis: (NormalizedLandmark) -> Float): Float =
        range.map { axis(points[it]) }.average().toFloat()

    /**
     * Averages the two eyes' normalized iris positions, so each axis of the result stays within
     * 0..1.
     */
    private fun estimateGaze(points: List<NormalizedLandmark>): Pair<Float, Float> {
        // Each eye list holds the two corners and the upper and lower lid points that bound the
        // box, the same pairs estimateEyeOpenness uses for width and gap.
        val left = normalizedIris(points, 468..472, listOf(33, 133, 159, 145))
        val right = normalizedIris(points, 473..477, listOf(362, 263, 386, 374))
        return Pair((left.first + right.first) / 2f, (left.second + right.second) / 2f)
    }

    // Iris center relative to the eye's bounding box, clamped to 0..1 on each axis.
    private fun normalizedIris(points: List<NormalizedLandmark>, iris: IntRange, eye: List<Int>): Pair<Float, Float> {
        val ix = average(points, iris) { it.x() }
        val iy = average(points, iris) { it.y() }
        val xs = eye.map { points[it].x() }
        val ys = eye.map { points[it].y() }
        // The 0.0001 floor avoids dividing by zero for a flat box. Example: corners at x 0.40 and
        // 0.50 with the iris at 0.46 give 0.6, and an iris beyond a corner clamps to 0 or 1.
        return Pair(
            ((ix - xs.min()) / (xs.max() - xs.min()).coerceAtLeast(0.0001f)).coerceIn(0f, 1f),
            ((iy - ys.min()) / (ys.max() - ys.min()).coerceAtLeast(0.0001f)).coerceIn(0f, 1f)
        )
    }

    /**
     * Straight-line distance in normalized image x and y; the z coordinate is ignored.
     */
    private fun distance(points: List<NormalizedLandmark>, a: Int, b: Int): Float =
        kotlin.math.sqrt(((points[a].x() - points[b].x()) * (points[a].x() - points[b].x())) + ((points[a].y() - points[b].y()) * (points[a].y() - points[b].y())))

    /**
     * Ratio of lid gap to corner-to-corner width, averaged over both eyes, so it does not depend
     * on how far the face is. Example: a width of 0.10 and a gap of 0.02 give 0.2, above the 0.16
     * closed threshold in EyeAttentionSessionState.
     */
    private fun estimateEyeOpenness(points: List<NormalizedLandmark>): Float {
        val leftHorizontal = distance(points, 33, 133).coerceAtLeast(0.0001f)
        val rightHorizontal = distance(points, 362, 263).coerceAtLeast(0.0001f)
        val leftOpen = distance(points, 159, 145) / leftHorizontal
        val rightOpen = distance(points, 386, 374) / rightHorizontal
        return (leftOpen + rightOpen) / 2f
    }

    // Copies the RGBA plane including row padding, then crops to the real width.
    private fun ImageProxy.toBitmapRgba(): Bitmap {
        val plane = planes[0]
        val buffer = plane.buffer
        // Rewinding makes the copy start at the first byte no matter how the buffer was read
        // before.
        buffer.rewind()
        // Example: a rowStride of 2560 with a 4-byte pixelStride gives 640 pixels, so a 632-wide
        // image is copied at width 640 and then cropped.
        val paddedWidth = plane.rowStride / plane.pixelStride
        val padded = Bitmap.createBitmap(paddedWidth, height, Bitmap.Config.ARGB_8888)
        padded.copyPixelsFromBuffer(buffer)
        if (paddedWidth == width) return padded
        val cropped = Bitmap.createBitmap(padded, 0, 0, width, height)
        padded.recycle()
        return cropped
    }

    /**
     * The camera is unbound and a frame still being analyzed is waited for first, so no frame uses
     * the landmarker once it is closed or writes a state after the reset; stopForeground then
     * removes the notification.
     */
    override fun onDestroy() {
        Log.i("IceSafeEyeSession", "Foreground eye session stopped")
        try { cameraProvider?.unbindAll() } catch (_: Exception) {}
        cameraExecutor.shutdownNow()
        try { cameraExecutor.awaitTermination(1, TimeUnit.SECONDS) } catch (_: InterruptedException) {}
        EyeAttentionSessionState.stop()
        try { faceLandmarker?.close() } catch (_: Exception) {}
        faceLandmarker = null
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from O; low importance shows the ongoing notice without
        // sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "Eye Verification session", NotificationManager.IMPORTANCE_LOW)
            channel.description = "Видлив индикатор додека локалната camera-проверка е активна"
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }

    companion object {
        const val ACTION_STOP = "com.example.action.STOP_EYE_ATTENTION"
        /**
         * The two extras carry the expected gaze center as floats in the same 0..1 eye-box space.
         */
        const val EXTRA_CENTER_X = "center_x"
        const val EXTRA_CENTER_Y = "center_y"
        private const val CHANNEL_ID = "icesafe_eye_attention_demo"
        private const val NOTIFICATION_ID = 4011
    }
}
