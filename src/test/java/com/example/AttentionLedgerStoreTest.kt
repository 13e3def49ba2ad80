/*
 * Tests AttentionLedgerStore's bookkeeping directly with the application context. It covers
 * session grouping of activity events, per-platform limit alerts, blocked ad counting, one and
 * seven day snapshots, and the wipe caused by a stored logic version. Every test starts with the
 * agent switched on by the @Before method. Some tests write raw SharedPreferences keys to reach
 * states the public calls don't set, so those file and key names must match what the store reads.
 */
package com.example

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AttentionLedgerStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Package name passed to recordActivity and recordBlockedAd; the store reports it under the
     * platform id "tiktok".
     */
    private val tiktok = "com.zhiliaoapp.musically"

    @Before
    fun enable() {
        AttentionLedgerStore.setEnabled(context, true)
        AttentionLedgerStore.isEnabled(context)
    }

    @Test
    fun eventsWithinThirtySecondsFormOneSessionAndOnlySelectedPlatformsCount() {
        val now = System.currentTimeMillis()
        // Events at 0, 10 s, 25 s and 60 s: the first three are at most 15 s apart and form one 25
        // s session, while the 35 s gap before 60 s opens a second session that adds no active
        // time yet, giving 25_000 ms over 2 sessions.
        listOf(0L, 10_000L, 25_000L, 60_000L).forEach { AttentionLedgerStore.recordActivity(context, tiktok, now + it) }
        // A package with no platform mapping adds no row, so single() finds only tiktok.
        AttentionLedgerStore.recordActivity(context, "com.unknown.app", now + 61_000)
        val tiktokRow = AttentionLedgerStore.snapshot(context, 1).platforms.single()
        assertEquals(Triple("tiktok", 25_000L, 2), Triple(tiktokRow.id, tiktokRow.activeMillis, tiktokRow.sessions))

        // Setting the registration store's platform set to youtube alone leaves tiktok unselected
        // for the ledger.
        context.getSharedPreferences("com.example.icesafe_preferences", Context.MODE_PRIVATE).edit()
            .putStringSet("future_agent_platforms", setOf("youtube")).commit()
        AttentionLedgerStore.recordActivity(context, tiktok, now + 62_000)
        AttentionLedgerStore.recordBlockedAd(context, tiktok, "ad")
        // The tiktok row recorded earlier is still reported, but the later ad is not counted, so
        // blockedAds stays 0 and sessions stay 2.
        assertEquals(listOf(2 to 0), AttentionLedgerStore.snapshot(context, 1).platforms.map { it.sessions to it.blockedAds })
    }

    @Test
    fun eightyAndHundredPercentAlertsFireOncePerDay() {
        // A 5 minute limit is 300_000 ms; with events every 10 s, active time grows by 10 s per
        // call.
        AttentionLedgerStore.updatePlatformRule(context, "tiktok", limitMinutes = 5)
        val start = System.currentTimeMillis()
        val alerts = (0..40).mapNotNull { AttentionLedgerStore.recordActivity(context, tiktok, start + it * 10_000L) }
        // 80 percent is 240 s, reached by the call at 240 s (4 minutes), and 100 percent is
        // reached by the call at 300 s (5 minutes); the other 39 calls return null, including
        // those past the limit.
        assertEquals(listOf(80 to 4, 100 to 5), alerts.map { it.percent to it.minutes })
        assertEquals(5, alerts.last().limitMinutes)

        // Crossing both thresholds in one step reports 100.
        val youtube = "com.google.android.youtube"
        val base = start + 500_000L
        // Thirty calls spanning 290 s raise nothing under youtube's default limit.
        assertEquals(emptyList<AttentionLimitAlert>(), (0..29).mapNotNull { AttentionLedgerStore.recordActivity(context, youtube, base + it * 10_000L) })
        AttentionLedgerStore.updatePlatformRule(context, "youtube", limitMinutes = 5)
        // With the limit lowered to 5 minutes, this call brings active time to 300 s, past both
        // 240 s and 300 s at once, and only the 100 alert comes back.
        assertEquals(100, AttentionLedgerStore.recordActivity(context, youtube, base + 300_000L)?.percent)
    }

    @Test
    fun blockedAdsCountOncePerFingerprintAndSnapshotsCoverOneOrSevenDays() {
        AttentionLedgerStore.recordBlockedAd(context, tiktok, "ad-1")
        // The repeat of fingerprint ad-1 is ignored, so three calls count 2 ads.
        AttentionLedgerStore.recordBlockedAd(context, tiktok, "ad-1")
        AttentionLedgerStore.recordBlockedAd(context, tiktok, "ad-2")
        val yesterday = System.currentTimeMillis() - 24L * 60 * 60 * 1000
        // A day-old event falls outside the one-day snapshot but inside the seven-day one.
        AttentionLedgerStore.recordActivity(context, "com.reddit.frontpage", yesterday)

        val today = AttentionLedgerStore.snapshot(context, 1)
        assertEquals(listOf("tiktok"), today.platforms.map { it.id })
        // Two blocked ads give 6_000 ms saved, 3_000 ms per ad.
        assertEquals(2 to 6_000L, today.blockedAds to today.savedMillis)
        val week = AttentionLedgerStore.snapshot(context, 7)
        assertEquals(listOf("tiktok", "reddit"), week.platforms.map { it.id })
        // The tiktok row holds blocked ads only, so the week's single session is reddit's.
        assertEquals(1, week.sessions)
    }

    @Test
    fun logicVersionWipeKeepsOnlyTheEnabledFlagAndHourlyValue() {
        AttentionLedgerStore.setHourlyValue(context, 250f)
        AttentionLedgerStore.updatePlatformRule(context, "tiktok", limitMinutes = 90, category = "Учење")
        AttentionLedgerStore.recordBlockedAd(context, tiktok, "ad-1")
        // The next read sees logic version 3, which the test expects to differ from the store's
        // own version, and clears the ledger file.
        context.getSharedPreferences("com.example.icesafe_attention_ledger", Context.MODE_PRIVATE).edit()
            .putInt("attention_ledger_logic_version", 3).commit()

        // Reads 100 rather than the 250 set above, matching the 1 to 100 range the screen test
        // checks; the hourly value survives the wipe.
        assertEquals(100f, AttentionLedgerStore.hourlyValue(context))
        assertEquals(true, AttentionLedgerStore.isEnabled(context))
        // Index 2 is tiktok's rule, back to its 30 minute default and default category.
        assertEquals(AttentionPlatformRule("tiktok", "TikTok", 30, "Бесцелно скролање"), AttentionLedgerStore.platformRules(context)[2])
        assertEquals(0, AttentionLedgerStore.snapshot(context, 1).blockedAds)
    }
}
