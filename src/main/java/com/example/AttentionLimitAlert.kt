/*
 * A time-limit alert for one platform: the share of today's limit reached (80 or 100), the minutes
 * used and the effective limit in minutes.
 */
package com.example

data class AttentionLimitAlert(
    val platformId: String,
    val platformName: String,
    val percent: Int,
    val minutes: Int,
    val limitMinutes: Int
)
