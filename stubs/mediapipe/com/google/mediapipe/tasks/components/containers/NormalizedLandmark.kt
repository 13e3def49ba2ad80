/*
 * Stand-in for MediaPipe's NormalizedLandmark (not served here): one point in 0..1 image space.
 */
package com.google.mediapipe.tasks.components.containers

class NormalizedLandmark(private val x: Float, private val y: Float) {
    fun x(): Float = x
    fun y(): Float = y
}
