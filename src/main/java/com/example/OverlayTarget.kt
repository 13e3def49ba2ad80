/*
 * An immutable value pairing on-screen bounds with a fingerprint, a match signal and an
 * advertisement flag.
 */
package com.example

import android.graphics.Rect

data class OverlayTarget(
    val fingerprint: String,
    val bounds: Rect,
    val matchSignal: String,
    val isAdvertisement: Boolean
)
