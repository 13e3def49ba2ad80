/*
 * Tests week normalising, the ad quota per week, and writing a week's settings to preferences. The
 * writing happens once per plan config version, so user edits survive later calls until the stored
 * version is older.
 */
package com.example

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZenProgressManagerTest {
    private val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("com.example.icesafe_preferences", Context.MODE_PRIVATE)

    @Test
    fun weeksNormaliseAndTheQuotaGrowsUntilWeekEightIsUncapped() {
        // Weeks outside 1 to 8, here 0 and 9, become 1.
        assertEquals(listOf(1, 1, 8), listOf(0, 9, 8).map { ZenProgressManager.normalizeWeek(it) })
        // The quota is 5 per week, 5 × week for weeks 1 to 7, so week 7 gives 35; week 0 gets week
        // 1's 5, and week 8 is uncapped.
        assertEquals(listOf(5, 5, 10, 35, Int.MAX_VALUE), listOf(0, 1, 2, 7, 8).map { ZenProgressManager.getAdBlockingQuotaForWeek(it) })
    }

    @Test
    fun weekPreferencesAreWrittenUnderTheirKeysOncePerPlanVersion() {
        ZenProgressManager.ensurePlanPreferencesInitialized(prefs)
        assertEquals(1, prefs.getInt("pref_zen_progress_week", 0))
        assertEquals(90, prefs.getInt("pref_ads_threshold", 0))

        // Week 6 writes its settings and also returns them as a config.
        val config = ZenProgressManager.applyWeekPreferences(prefs, 6)
        assertEquals(55, config.botsSensitivity)
        // Week 6 stores ad threshold 0, bot 55, hate 50 and anger 0; anger is the only category
        // switched off.
        assertEquals(listOf(6, 0, 55, 50, 0), listOf("pref_zen_progress_week", "pref_ads_threshold", "pref_bot_sensitivity", "pref_hate_sensitivity", "pref_angry_sensitivity").map { prefs.getInt(it, -1) })
        assertEquals(listOf(true, true, true, false, true), listOf("pref_ads_enabled", "pref_bots_enabled", "pref_toxicity_enabled", "pref_anger_enabled", "pref_recommended_enabled").map { prefs.getBoolean(it, false) })

        // The current version is not written again, so the user's change stays.
        prefs.edit().putInt("pref_bot_sensitivity", 5).commit()
        ZenProgressManager.ensurePlanPreferencesInitialized(prefs)
        assertEquals(5, prefs.getInt("pref_bot_sensitivity", 0))
        // An older version reapplies the stored week.
        prefs.edit().putInt("zen_plan_config_version", 1).putInt("pref_zen_progress_week", 7).commit()
        // Stored version 1 is older, so the stored week 7 is applied again: bot becomes 80 and
        // anger is on.
        ZenProgressManager.ensurePlanPreferencesInitialized(prefs)
        assertEquals(80, prefs.getInt("pref_bot_sensitivity", 0))
        assertTrue(prefs.getBoolean("pref_anger_enabled", false))
        // Week 12 gives a config with bots disabled.
        assertFalse(ZenProgressManager.applyWeekPreferences(prefs, 12).botsEnabled)
    }
}
