/*
 * Runs the detector's simulated output 300 times on a blank 64×64 bitmap. Each result must be
 * empty or exactly one fixed "SponsoredPostContainer" box scored 0.92, and at least one result
 * must be empty.
 */
package com.example

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Yolov8DetectorTest {
    @Test
    fun withoutAModelTheSimulatedFallbackGivesNothingOrItsOneFixedDetection() {
        val detector = Yolov8Detector(ApplicationProvider.getApplicationContext<Context>())
        detector.initialize()
        val frame = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
        val fixed = Yolov8Detector.Detection(RectF(50f, 200f, 590f, 450f), 0.92f, 1, "SponsoredPostContainer")
        val results = (0 until 300).map { detector.detectObjects(frame) }
        assertTrue(results.all { it.isEmpty() || it == listOf(fixed) })
        assertTrue(results.any { it.isEmpty() })
        detector.close()
    }
}
