/*
 * Stand-in for MediaPipe's MPImage (not served here): holds the bitmap a BitmapImageBuilder wraps.
 */
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

class MPImage internal constructor(internal var bitmap: Bitmap?) {
    fun close() {
        bitmap = null
    }
}

class BitmapImageBuilder(private val bitmap: Bitmap) {
    fun build(): MPImage = MPImage(bitmap)
}
