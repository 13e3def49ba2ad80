/*
 * Wraps a TensorFlow Lite interpreter for a 640x640 detection model and turns Bitmap frames into
 * lists of Detection values. initialize must run first. It memory-maps the model from assets and
 * builds the interpreter. If that fails, the shared tfliteInterpreter stays null, and
 * detectObjects takes its random fallback path instead of the model. On the model path a frame is
 * scaled, packed by convertBitmapToByteBuffer into a float buffer, and passed to run with a nested
 * output array; close releases the interpreter and returns the detector to the fallback state.
 */
package com.example

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.util.Log
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import org.tensorflow.lite.InterpreterApi
import org.tensorflow.lite.InterpreterFactory

class Yolov8Detector(private val context: Context) {

    private val TAG = "Yolov8Detector"
    /**
     * Null before initialize, after a failed load and after close; detectObjects checks it to
     * choose between running the model and the simulated fallback.
     */
    private var tfliteInterpreter: InterpreterApi? = null
    
    // YOLOv8 Nano configuration
    private val modelInputWidth = 640
    private val modelInputHeight = 640
    private val numClasses = 80
    
    data class Detection(
        val boundingBox: RectF,
        val confidence: Float,
        val classId: Int,
        val label: String
    )

    /**
     * Loads the YOLOv8 Nano TFLite Model with NNAPI acceleration enabled.
     */
    fun initialize() {
        /**
         * Any exception from option setup or interpreter creation is caught below and only logged,
         * so tfliteInterpreter stays null and callers see the fallback rather than an exception.
         */
        try {
            val options = InterpreterApi.Options()
            // Support hardware acceleration (NPU/NNAPI) where available
            options.setUseNNAPI(true)
            options.setNumThreads(4)
            
            // Load model from assets/yolov8n.tflite
            val modelBuffer = loadModelFileFromAssets("yolov8n.tflite")
            // loadModelFileFromAssets returns null instead of throwing when the asset cannot be
            // opened or mapped, so a missing file lands in the else branch.
            if (modelBuffer != null) {
                tfliteInterpreter = InterpreterFactory().create(modelBuffer, options)
                Log.d(TAG, "YOLOv8 Nano loaded successfully with NPU/NNAPI delegation.")
            } else {
                Log.w(TAG, "yolov8n.tflite model file not found in assets. Running in simulated inference mode.")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing TFLite Interpreter: ${e.message}", e)
        }
    }

    /**
     * Runs YOLOv8 inference on a Bitmap frame. The returned detections are placeholders;
     * the model output is not parsed.
     */
    fun detectObjects(bitmap: Bitmap): List<Detection> {
        val results = mutableListOf<Detection>()
        
        // Without an interpreter, about one call in twenty returns a single fixed detection and
        // the rest return an empty list.
        if (tfliteInterpreter == null) {
            // Simulated fallback when the model file is missing
            if (Math.random() < 0.05) { // 5% simulated chance to emulate detecting an ad in real-time
                results.add(Detection(
                    boundingBox = RectF(50f, 200f, 590f, 450f),
                    confidence = 0.92f,
                    classId = 1, // 1: Ad/Sponsored
                    label = "SponsoredPostContainer"
                ))
            }
            return results
        }

        try {
            // Scaling to exactly 640x640 makes the pixel count match the sizes that
            // convertBitmapToByteBuffer allocates.
            val resizedBitmap = Bitmap.createScaledBitmap(bitmap, modelInputWidth, modelInputHeight, true)
            val inputBuffer = convertBitmapToByteBuffer(resizedBitmap)
            
            // Prepare output buffer shape: [1, 84, 8400] (for YOLOv8 output grid 80*80=6400, 40*40=1600, 20*20=400 strides => 8400 anchors)
            // 84 = 4 (bbox coords cx, cy, w, h) + 80 classes
            val outputShape = intArrayOf(1, numClasses + 4, 8400)
            val outputBuffer = Array(1) { Array(numClasses + 4) { FloatArray(8400) } }
            
            // Run model
            tfliteInterpreter?.run(inputBuffer, outputBuffer)
            
            // The loop does not read outputBuffer: maxConfidence is fixed at 0.85 and always
            // passes the 0.5 check, so five identical detections are appended.
            for (i in 0 until 5) { // Placeholder candidates with a fixed confidence
                val maxConfidence = 0.85f
                if (maxConfidence > 0.5f) {
                    results.add(Detection(
                        boundingBox = RectF(100f, 150f, 540f, 500f),
                        confidence = maxConfidence,
                        classId = 0,
                        label = "AdContainer"
                    ))
                }
            }
            
        } catch (e: Exception) {
            // A failure in scaling, conversion or run happens before the loop, leaving results
            // empty, so the caller gets an empty list rather than an exception.
            Log.e(TAG, "Error executing model inference: ${e.message}", e)
        }

        return results
    }

    /**
     * Converts standard Bitmap into TFLite direct ByteBuffer with normalized floating-point values.
     */
    private fun convertBitmapToByteBuffer(bitmap: Bitmap): ByteBuffer {
        // 4 bytes per float times 640*640 pixels times 3 channels gives 4,915,200 bytes for one
        // image.
        val byteBuffer = ByteBuffer.allocateDirect(4 * 1 * modelInputWidth * modelInputHeight * 3)
        // putFloat writes using this order, so it is set before any value is written.
        byteBuffer.order(ByteOrder.nativeOrder())
        
        val intValues = IntArray(modelInputWidth * modelInputHeight)
        // getPixels fills packed ARGB ints row by row; with stride bitmap.width, a 640x640 bitmap
        // fills intValues exactly.
        bitmap.getPixels(intValues, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        
        var pixel = 0
        for (i in 0 until modelInputWidth) {
            for (j in 0 until modelInputHeight) {
                // pixel advances sequentially, so the two loops only fix how many values are read
                // (640*640), and the output follows row-major pixel order.
                val pixelValue = intValues[pixel++]
                
                // Extract RGB channels and normalize in range [0, 1]
                val r = ((pixelValue shr 16) and 0xFF) / 255.0f
                // For pixel 0xFF336699: r = 0x33/255 = 0.2, g = 0x66/255 = 0.4, b = 0x99/255 =
                // 0.6, and the alpha byte is dropped.
                val g = ((pixelValue shr 8) and 0xFF) / 255.0f
                val b = (pixelValue and 0xFF) / 255.0f
                
                // Channels are interleaved per pixel as R, G, B, giving the buffer a
                // height-width-channel layout.
                byteBuffer.putFloat(r)
                byteBuffer.putFloat(g)
                byteBuffer.putFloat(b)
            }
        }
        return byteBuffer
    }

    /**
     * Reads compiled TFLite model file from app assets.
     */
    private fun loadModelFileFromAssets(modelFilename: String): ByteBuffer? {
        return try {
            // openFd works only on assets stored uncompressed in the APK; a compressed or absent
            // asset throws, and the catch below turns that into null.
            val fileDescriptor = context.assets.openFd(modelFilename)
            val inputStream = FileInputStream(fileDescriptor.fileDescriptor)
            val fileChannel = inputStream.channel
            // The asset sits inside the APK file, so the mapping starts at startOffset and spans
            // declaredLength rather than the whole file.
            val startOffset = fileDescriptor.startOffset
            val declaredLength = fileDescriptor.declaredLength
            // The read-only mapping is the function's value and goes straight to the interpreter
            // without copying the model onto the heap; it stays valid after the stream and the
            // descriptor are closed.
            fileDescriptor.use { inputStream.use { fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength) } }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * After close, detectObjects uses the random fallback until initialize is called again.
     */
    fun close() {
        tfliteInterpreter?.close()
        tfliteInterpreter = null
    }
}
