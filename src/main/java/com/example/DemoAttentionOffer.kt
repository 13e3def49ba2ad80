/*
 * Immutable value for one demo offer; by default it is a 15-second feed image.
 */
package com.example

/**
 * Money is in micros; the default user value of 62_500 is 62.5% of the default advertiser price.
 */
data class DemoAttentionOffer(
    val id: String,
    val platform: String,
    val placement: String,
    val durationSeconds: Int = 15,
    val advertiserPriceMicros: Long = 100_000L,
    val userValueMicros: Long = 62_500L,
    val creativeFormat: DemoCreativeFormat = DemoCreativeFormat.FEED_IMAGE,
    val creativeDrawableRes: Int = R.drawable.art_hokusai_great_wave,
    val serverManaged: Boolean = false,
    val acceptedRemotely: Boolean = false,
    val completed: Boolean = false,
)
