/*
 * Tests ToxicContentDetector.containsToxicAdvanced through two helpers. ad() runs the quota path,
 * which uses a context and post ids and keeps counters in shared preferences. check() runs the
 * text path with all categories on and sensitivities of 100 unless overridden. The tests cover the
 * weekly ad quota and its rolling 24-hour window, the recommendation exemption, the split of
 * custom keywords, the scoring order of triggers, and the plain whole-text scan.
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
class ToxicContentDetectorTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = context.getSharedPreferences("com.example.icesafe_preferences", Context.MODE_PRIVATE)

    /**
     * Only the ad flag, context and post id matter here; the text is a bare label and the
     * sensitivities are zero.
     */
    private fun ad(id: String) = ToxicContentDetector.containsToxicAdvanced(
        "Sponsored", 0, 0, 0, emptyList(), isAd = true, context = context, postIdentifier = id
    ).isMatched

    private fun check(
        text: String,
        keywords: List<String> = emptyList(),
        sensitivities: Triple<Int, Int, Int> = Triple(100, 100, 100),
        action: String? = null,
        mutual: Boolean = false,
        bots: Boolean = true,
        toxicity: Boolean = true,
        anger: Boolean = true,
        recommended: Boolean = true
    ) = ToxicContentDetector.containsToxicAdvanced(
        text, sensitivities.first, sensitivities.second, sensitivities.third, keywords, action, mutual,
        botsEnabled = bots, toxicityEnabled = toxicity, angerEnabled = anger, recommendedEnabled = recommended
    )

    @Test
    fun adsAreBlockedUntilTheWeeksQuotaOncePerPostInARolling24HourWindow() {
        // Week 1 gives a quota of 5, so posts 1 to 5 are blocked and post 6 passes.
        ZenProgressManager.applyWeekPreferences(prefs, 1)
        assertEquals(listOf(true, true, true, true, true, false), (1..6).map { ad("post-$it") })
        // Already counted posts keep their outcome and use no quota.
        assertTrue(ad("post-1"))
        assertFalse(ad("post-6"))
        // Five posts blocked and one passed today.
        assertEquals(5 to 1, prefs.getInt("ads_blocked_today", 0) to prefs.getInt("ads_passed_quota_today", 0))

        // A window that started 23 h 59 min ago is still open, so the used-up quota makes post 7
        // pass.
        prefs.edit().putLong("quota_window_start_timestamp", System.currentTimeMillis() - 24L * 60 * 60 * 1000 + 60_000).commit()
        assertFalse(ad("post-7"))
        // At exactly 24 hours a new window starts: counters reset and post 6, counted before, is
        // blocked again as the first of 1.
        prefs.edit().putLong("quota_window_start_timestamp", System.currentTimeMillis() - 24L * 60 * 60 * 1000).commit()
        assertTrue(ad("post-6"))
        assertEquals(1, prefs.getInt("ads_blocked_today", 0))

        // Paused protection still answers but counts nothing.
        prefs.edit().putBoolean("protection_active", false).commit()
        // Paused protection still blocks, but the counter stays 1.
        assertTrue(ad("post-8"))
        assertEquals(1, prefs.getInt("ads_blocked_today", 0))

        // An older logic version clears the counters and the counted posts.
        prefs.edit().putBoolean("protection_active", true).putInt("ad_quota_logic_version", 7).commit()
        assertTrue(ad("post-9"))
        assertEquals(1, prefs.getInt("ads_blocked_today", 0))
        // The counted set is emptied, then holds only post 9, stored with a "blocked_" prefix.
        assertEquals(setOf("blocked_post-9"), prefs.getStringSet("ads_counted_fingerprints", null))
    }

    @Test
    fun recommendationsAreCoveredUnlessMutualFriendsExemptAFollowButton() {
        // "Suggested for you" is covered even with mutual friends.
        assertEquals("recommended_unrelated_match", check("Suggested for you · Кафе бар", mutual = true).matchSignal)
        // A Follow action alone marks an unknown profile as recommended.
        assertTrue(check("Марко Марковски", action = "Follow").isRecommendedUnrelated)
        // The Macedonian follow label plus mutual friends exempts the post.
        assertFalse(check("Марко Марковски", action = "Следи", mutual = true).isMatched)
        assertFalse(check("People you may know", recommended = false).isMatched)
    }

    @Test
    fun customKeywordsSplitIntoBotAndToxicityAndSkipDisabledCategories() {
        // A custom keyword reports as a bot match.
        assertEquals("bot_match", check("нов Робот_бот профил", listOf("бот")).matchSignal)
        assertTrue(check("ова е срамота", listOf("срамота")).isToxic)
        // With bots off, the bot keyword is skipped and the text's toxicity keyword still matches.
        val skipped = check("бот и срамота", listOf("бот", "срамота"), bots = false)
        assertEquals("toxicity_match" to true, skipped.matchSignal to skipped.isToxic)
        assertFalse(check("бот и срамота", listOf("бот", "срамота"), bots = false, toxicity = false).isMatched)
    }

    @Test
    fun triggerScoresMeetTheSensitivitiesInBotHateAngerOrder() {
        // Two bot triggers score 65.
        assertTrue(check("propaganda campaign", sensitivities = Triple(65, 100, 100)).isBot)
        // One point above the 65 score, nothing matches.
        assertFalse(check("propaganda campaign", sensitivities = Triple(66, 100, 100)).isMatched)
        // With both bot and hate thresholds low, the result reports bot.
        assertEquals("bot_match", check("fake election trash", sensitivities = Triple(50, 60, 100)).matchSignal)
        // Two anger triggers score 75 and report as toxicity.
        assertEquals("toxicity_match", check("furious rage", sensitivities = Triple(100, 100, 75), toxicity = false).matchSignal)
        assertFalse(check("furious rage", sensitivities = Triple(100, 100, 76), toxicity = false).isMatched)
        // Below its threshold, or with anger off, a scored trigger is not flagged by the plain
        // keyword scan; a phrase with no trigger still is.
        assertFalse(check("trash", sensitivities = Triple(100, 100, 100)).isMatched)
        // With anger off, a threshold of 0 still does not flag an anger trigger.
        assertFalse(check("so furious", sensitivities = Triple(100, 100, 0), anger = false).isMatched)
        // "shut up" carries no scored trigger, so the plain scan flags it at threshold 100.
        assertTrue(check("just shut up", sensitivities = Triple(100, 100, 100)).isToxic)
        assertFalse(check("trash", toxicity = false).isMatched)
    }

    @Test
    fun containsToxicMatchesWholeTokensAndPhrases() {
        // Case and trailing punctuation do not stop a match.
        assertTrue(ToxicContentDetector.containsToxic("You're an IDIOT!"))
        assertFalse(ToxicContentDetector.containsToxic("the killer whale"))
        // A listed phrase still matches when the next word runs on.
        assertTrue(ToxicContentDetector.containsToxic("please shut upstairs"))
        // Cyrillic and Latin letters joined in one run still match.
        assertTrue(ToxicContentDetector.containsToxic("идиотhate"))
        assertFalse(ToxicContentDetector.containsToxic(""))
    }
}
