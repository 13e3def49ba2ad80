/*
 * Maps an eight-week plan onto filter settings: each week picks a FilterConfig whose thresholds
 * and enabled flags grow stricter, plus a separate ad-blocking quota. applyWeekPreferences writes
 * the week and every FilterConfig field into SharedPreferences together with PLAN_CONFIG_VERSION.
 * ensurePlanPreferencesInitialized calls it only when the stored version is lower, so plan keys
 * are written once per version increase. Every entry point passes the week through normalizeWeek,
 * so an out-of-range week behaves as week 1.
 */
package com.example

import android.content.SharedPreferences

object ZenProgressManager {
    /**
     * Raising this makes ensurePlanPreferencesInitialized rewrite all plan keys once on devices
     * that stored a lower version.
     */
    private const val PLAN_CONFIG_VERSION = 2

    // Weeks outside 1..8 fall back to week 1
    fun normalizeWeek(week: Int): Int = if (week in 1..8) week else 1

    /**
     * The quota rises by 5 per week from 5 to 35, and week 8 has no cap; week 0 or 9 normalizes to
     * 1 and gives 5.
     */
    fun getAdBlockingQuotaForWeek(week: Int): Int {
        return when (normalizeWeek(week)) {
            1 -> 5
            2 -> 10
            3 -> 15
            4 -> 20
            5 -> 25
            6 -> 30
            7 -> 35
            else -> Int.MAX_VALUE
        }
    }
    
    fun ensurePlanPreferencesInitialized(prefs: SharedPreferences) {
        // A missing version reads as 0, so a fresh install always initializes; once the current
        // version is stored, this returns without writing anything, leaving any later changes to
        // these keys in place.
        if (prefs.getInt("zen_plan_config_version", 0) >= PLAN_CONFIG_VERSION) return
        // The stored week is reapplied rather than reset, so a user keeps their week when the
        // version changes; with no stored week it starts at 1.
        applyWeekPreferences(prefs, prefs.getInt("pref_zen_progress_week", 1))
    }

    fun applyWeekPreferences(prefs: SharedPreferences, week: Int): FilterConfig {
        // Normalizing before storing keeps pref_zen_progress_week within 1..8 even for an invalid
        // argument.
        val normalizedWeek = normalizeWeek(week)
        val config = getFilterConfigForWeek(normalizedWeek)

        // Two keys differ from the field names: toxicitySensitivity is stored as
        // pref_hate_sensitivity and angerSensitivity as pref_angry_sensitivity, so readers must
        // use those keys.
        prefs.edit()
            .putInt("pref_zen_progress_week", normalizedWeek)
            .putBoolean("pref_ads_enabled", config.adsEnabled)
            .putInt("pref_ads_threshold", config.adsThreshold)
            .putInt("pref_bot_sensitivity", config.botsSensitivity)
            .putInt("pref_hate_sensitivity", config.toxicitySensitivity)
            .putInt("pref_angry_sensitivity", config.angerSensitivity)
            .putBoolean("pref_bots_enabled", config.botsEnabled)
            .putBoolean("pref_toxicity_enabled", config.toxicityEnabled)
            .putBoolean("pref_anger_enabled", config.angerEnabled)
            .putBoolean("pref_recommended_enabled", config.recommendedEnabled)
            .putInt("zen_plan_config_version", PLAN_CONFIG_VERSION)
            .apply()

        // The returned config lets callers act on the new settings without reading them back from
        // prefs.
        return config
    }

    /**
     * Weeks 1 to 4 only lower adsThreshold through 90, 70, 50 and 30. Week 5 sets it to 0 and
     * enables bots, week 6 adds toxicity, week 7 adds anger, and week 8 raises all three
     * sensitivities to 100.
     */
    fun getFilterConfigForWeek(week: Int): FilterConfig {
        return when (normalizeWeek(week)) {
            1 -> FilterConfig(
                adsEnabled = true,
                adsThreshold = 90,
                botsEnabled = false,
                botsSensitivity = 0,
                toxicityEnabled = false,
                toxicitySensitivity = 0,
                angerEnabled = false,
                angerSensitivity = 0,
                recommendedEnabled = true
            )
            2 -> FilterConfig(
                adsEnabled = true,
                adsThreshold = 70,
                botsEnabled = false,
                botsSensitivity = 0,
                toxicityEnabled = false,
                toxicitySensitivity = 0,
                angerEnabled = false,
                angerSensitivity = 0,
                recommendedEnabled = true
            )
            3 -> FilterConfig(
                adsEnabled = true,
                adsThreshold = 50,
                botsEnabled = false,
                botsSensitivity = 0,
                toxicityEnabled = false,
                toxicitySensitivity = 0,
                angerEnabled = false,
                angerSensitivity = 0,
                recommendedEnabled = true
            )
            4 -> FilterConfig(
                adsEnabled = true,
                adsThreshold = 30,
                botsEnabled = false,
                botsSensitivity = 0,
                toxicityEnabled = false,
                toxicitySensitivity = 0,
                angerEnabled = false,
                angerSensitivity = 0,
                recommendedEnabled = true
            )
            // From here adsThreshold stays 0 while bot sensitivity climbs 30, 55, 80, 100;
            // recommendedEnabled is true in every week.
            5 -> FilterConfig(
                adsEnabled = true,
                adsThreshold = 0,
                botsEnabled = true,
                botsSensitivity = 30,
                toxicityEnabled = false,
                toxicitySensitivity = 0,
                angerEnabled = false,
                angerSensitivity = 0,
                recommendedEnabled = true
            )
            6 -> FilterConfig(
                adsEnabled = true,
                adsThreshold = 0,
                botsEnabled = true,
                botsSensitivity = 55,
                toxicityEnabled = true,
                toxicitySensitivity = 50,
                angerEnabled = false,
                angerSensitivity = 0,
                recommendedEnabled = true
            )
            7 -> FilterConfig(
                adsEnabled = true,
                adsThreshold = 0,
                botsEnabled = true,
                botsSensitivity = 80,
                toxicityEnabled = true,
                toxicitySensitivity = 80,
                angerEnabled = true,
                angerSensitivity = 50,
                recommendedEnabled = true
            )
            else -> FilterConfig(
                adsEnabled = true,
                adsThreshold = 0,
                botsEnabled = true,
                botsSensitivity = 100,
                toxicityEnabled = true,
                toxicitySensitivity = 100,
                angerEnabled = true,
                angerSensitivity = 100,
                recommendedEnabled = true
            )
        }
    }
}
