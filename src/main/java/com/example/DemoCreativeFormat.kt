/*
 * Creative formats, each with a label and a width-to-height ratio, for example 4f/5f equals 0.8.
 */
package com.example

enum class DemoCreativeFormat(
    val displayName: String,
    val aspectRatio: Float,
) {
    FEED_IMAGE(displayName = "Feed слика · 4:5", aspectRatio = 4f / 5f),
    REEL_IMAGE(displayName = "Reels слика · 9:16", aspectRatio = 9f / 16f),
    REEL_VIDEO(displayName = "Reels видео · 9:16", aspectRatio = 9f / 16f);
}
