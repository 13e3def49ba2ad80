/*
 * Immutable per-platform record of active milliseconds, session count and blocked ads.
 */
package com.example

data class PlatformAttention(
    val id: String,
    val name: String,
    val activeMillis: Long,
    val sessions: Int,
    val blockedAds: Int
)
