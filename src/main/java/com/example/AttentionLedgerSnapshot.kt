/*
 * Ledger totals over a period: the platforms with any activity, and their summed active time,
 * sessions, blocked ads and the time saved by those ads.
 */
package com.example

data class AttentionLedgerSnapshot(
    val platforms: List<PlatformAttention>,
    val activeMillis: Long,
    val sessions: Int,
    val blockedAds: Int,
    val savedMillis: Long
)
