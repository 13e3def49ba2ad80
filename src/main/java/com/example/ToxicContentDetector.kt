/*
 * Classifies post text as an ad to hide, a recommendation, bot content or toxic content, and
 * returns a DetectionResult. Ads go through a rolling 24-hour quota kept in SharedPreferences.
 * ensureAdQuotaState migrates that stored state first, then containsToxicAdvanced reads the
 * counters, blocks ads until the week's quota is reached and records each post's outcome as a
 * fingerprint so repeats reuse it. Non-ad text is checked in a fixed order, and the first match
 * returns: recommendation markers, custom keywords, trigger scores against the sensitivities, then
 * the plain scan in containsToxic. Both quota methods are synchronized on the object, so counter
 * read-modify-write steps never interleave.
 */
package com.example

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ToxicContentDetector {

    /**
     * Compared with the stored "ad_quota_logic_version"; raising this constant makes every install
     * reset its counters and fingerprints once, on the next ad evaluation.
     */
    private const val AD_QUOTA_LOGIC_VERSION = 8
    /**
     * Rolling Quota Window Rules:
     * - quotaWindowStartTimestamp is the start of the current rolling 24-hour window.
     * - The window lasts for exactly 24 hours from quotaWindowStartTimestamp.
     * - After 24 hours have passed, we reset `ads_blocked_today`, `ads_passed_quota_today`,
     *   and set quotaWindowStartTimestamp to the current time.
     * - Cached fingerprints belong to the same window so repeated cycles cannot count again.
     * - The window does not reset at midnight or calendar-day boundaries.
     */

    @Synchronized
    fun ensureAdQuotaState(sharedPrefs: SharedPreferences, currentTime: Long = System.currentTimeMillis()) {
        // The default of 1 means an install with no stored version also takes the reset, and that
        // reset starts its first window at currentTime.
        val version = sharedPrefs.getInt("ad_quota_logic_version", 1)
        if (version >= AD_QUOTA_LOGIC_VERSION) return
        // commit() writes to disk before returning, unlike the apply() calls in
        // containsToxicAdvanced, so the migrated values are persisted before any ad is counted.
        sharedPrefs.edit()
            .putInt("ad_quota_logic_version", AD_QUOTA_LOGIC_VERSION)
            .putInt("ads_blocked_today", 0)
            .putInt("ads_passed_quota_today", 0)
            .putLong("quota_window_start_timestamp", currentTime)
            .putStringSet("ads_counted_fingerprints", emptySet())
            .commit()
        Log.i("IceSafeZenProgress", "Migrated ad quota logic to version $AD_QUOTA_LOGIC_VERSION; stale counters and cached decisions cleared.")
    }

    /**
     * Matched only as whole tokens in containsToxic, so "killer" does not match "kill".
     */
    private val toxicKeywords = setOf(
        "hate", "kill", "die", "garbage", "trash", "idiot", "dumb", "stupid", "loser",
        "destroy", "scam", "scammer", "scammed", "cancel", "fail", "failure", "ugly", "disgusting",
        "terrible", "worst", "horrible", "awful", "toxic", "fat", "worthless", "useless", "clown",
        "abuse", "curse", "freak", "disaster", "ruin", "angry", "furious", "outrage", "offend", "offensive", "bastard"
    )

    /**
     * Matched as substrings of the lowercased text, so "shut up" also matches inside "shut
     * upstairs".
     */
    private val toxicPhrases = listOf(
        "shut up", "get out", "go away", "fake news", "hate you", "you suck", "get lost"
    )

    /**
     * Runs once, on first access to the object.
     */
    init {
        Log.i("IceSafeZenProgressDiag", "ToxicContentDetector static block initialized")
    }

    fun containsToxic(text: String): Boolean {
        // Splitting keeps only ASCII letters, digits and underscore, so "you're an idiot!" yields
        // "you", "re", "an", "idiot" and an empty token; empty tokens never match a keyword, and
        // Cyrillic letters act as separators.
        val cleanText = text.lowercase()

        // Split words by characters other than letters, digits and underscore
        val words = cleanText.split(Regex("[^a-zA-Z0-9_]"))

        for (word in words) {
            if (toxicKeywords.contains(word)) {
                return true
            }
        }

        for (phrase in toxicPhrases) {
            if (cleanText.contains(phrase)) {
                return true
            }
        }

        // Empty or blank text reaches here and is reported as clean.
        return false
    }

    private fun getTodayDateString(): String {
        // Locale.US fixes the digit characters; the date itself follows the device's default time
        // zone.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        return sdf.format(Date())
    }

    @Synchronized
    fun containsToxicAdvanced(
        text: String,
        botSensitivity: Int,
        hateSensitivity: Int,
        angrySensitivity: Int,
        customKeywords: List<String>,
        actionButtonText: String? = null,
        hasMutualFriends: Boolean = false,
        isAd: Boolean = false,
        botsEnabled: Boolean = true,
        toxicityEnabled: Boolean = true,
        angerEnabled: Boolean = true,
        recommendedEnabled: Boolean = true,
        context: Context? = null,
        postIdentifier: String? = null
    ): DetectionResult {
        // Read only for the entry log below; a null context gives 1.
        val currentWeekAtStart = context?.getSharedPreferences("com.example.icesafe_preferences", Context.MODE_PRIVATE)?.getInt("pref_zen_progress_week", 1) ?: 1
        Log.i("IceSafeZenProgressDiag", "ToxicContentDetector.containsToxicAdvanced entry: loaded zenProgressWeek=$currentWeekAtStart from SharedPreferences")

        // 1. Ad quota logic
        if (isAd) {
            val sharedPrefs = context?.getSharedPreferences("com.example.icesafe_preferences", Context.MODE_PRIVATE)
            // Without a context no counters can be read, so every ad is blocked and nothing is
            // counted.
            if (sharedPrefs == null) {
                return DetectionResult(true, true, false, false, false, "ad_tag_match")
            }

            val currentTime = System.currentTimeMillis()
            // Migration runs before the window is read, so a version bump's reset takes effect on
            // this same call.
            ensureAdQuotaState(sharedPrefs, currentTime)
            var quotaWindowStartTimestamp = sharedPrefs.getLong("quota_window_start_timestamp", 0L)
            // Covers a missing timestamp key by anchoring the window at this call.
            if (quotaWindowStartTimestamp == 0L) {
                // Initialize if not yet set
                quotaWindowStartTimestamp = currentTime
                sharedPrefs.edit().putLong("quota_window_start_timestamp", quotaWindowStartTimestamp).apply()
                Log.i("IceSafeZenProgress", "Initial quota_window_start_timestamp initialized to: $quotaWindowStartTimestamp")
            }

            // 2. Rolling window roll check (24 hours)
            if (currentTime - quotaWindowStartTimestamp >= 24L * 60 * 60 * 1000L) {
                // Reset counters and open a new rolling window anchored at the current time.
                val oldBlocked = sharedPrefs.getInt("ads_blocked_today", 0)
                val oldPassed = sharedPrefs.getInt("ads_passed_quota_today", 0)
                // The window resets once the elapsed time is at least 86,400,000 ms; starting at
                // 10:00, a call at 09:59 next day keeps the window and a call at 10:00 opens a new
                // one at that time.
                quotaWindowStartTimestamp = currentTime
                // Fingerprints are cleared with the counters, so a post counted in the old window
                // is evaluated and counted again in the new one.
                sharedPrefs.edit()
                    .putInt("ads_blocked_today", 0)
                    .putInt("ads_passed_quota_today", 0)
                    .putLong("quota_window_start_timestamp", quotaWindowStartTimestamp)
                    .putStringSet("ads_counted_fingerprints", emptySet())
                    .apply()
                Log.i("IceSafeZenProgress", "Rolling 24h ad quota reset! Old blocked: $oldBlocked, old passed: $oldPassed, new window started: $quotaWindowStartTimestamp")
            }

            val rawZenProgressWeek = sharedPrefs.getInt("pref_zen_progress_week", 1)
            val currentWeek = ZenProgressManager.normalizeWeek(rawZenProgressWeek)
            val adsBlockedToday = sharedPrefs.getInt("ads_blocked_today", 0)
            val adsPassedQuotaToday = sharedPrefs.getInt("ads_passed_quota_today", 0)

            val adBlockingQuota = ZenProgressManager.getAdBlockingQuotaForWeek(currentWeek)
            // The returned set is only read here; new entries go into a copy made with
            // toMutableSet, as Android expects for sets from getStringSet.
            val countedFingerprints = sharedPrefs.getStringSet("ads_counted_fingerprints", emptySet()) ?: emptySet()
            // Fingerprints are "blocked_" or "passed_" plus the post identifier; a null or empty
            // identifier is never cached, so each such evaluation is counted afresh.
            val isAlreadyCounted = !postIdentifier.isNullOrEmpty() && (countedFingerprints.contains("blocked_$postIdentifier") || countedFingerprints.contains("passed_$postIdentifier"))

            val isAlreadyBlocked = !postIdentifier.isNullOrEmpty() && countedFingerprints.contains("blocked_$postIdentifier")
            val isAlreadyPassed = !postIdentifier.isNullOrEmpty() && countedFingerprints.contains("passed_$postIdentifier")

            // Example: a window that started 22.5 hours ago leaves 5,400,000 ms, logged as 1 hours
            // 30 minutes; an overdue window logs zeros.
            val remainingMs = (quotaWindowStartTimestamp + 24L * 60 * 60 * 1000L) - currentTime
            val remainingHours = if (remainingMs > 0) remainingMs / (1000 * 60 * 60) else 0L
            val remainingMinutes = if (remainingMs > 0) (remainingMs % (1000 * 60 * 60)) / (1000 * 60) else 0L

            // Only the blocked count decides: with a quota of 3, ads are blocked while
            // ads_blocked_today is 0, 1 or 2 and pass from 3 on; a quota of 0 lets every ad
            // through.
            val willPassByQuota = adsBlockedToday >= adBlockingQuota
            // These strings and the ones below only feed the log lines and never change the
            // result.
            val finalDecisionStr = if (isAlreadyCounted) {
                if (isAlreadyBlocked) "blocked (cached)" else "passed-through (cached)"
            } else {
                if (willPassByQuota) "passed-through" else "blocked"
            }
            val finalDecisionWhy = if (isAlreadyCounted) {
                if (isAlreadyBlocked) "post was already counted as blocked in this window" else "post was already counted as passed in this window"
            } else {
                if (willPassByQuota) "ads_blocked_today ($adsBlockedToday) >= quota ($adBlockingQuota)" else "ads_blocked_today ($adsBlockedToday) < quota ($adBlockingQuota)"
            }

            Log.i("IceSafeZenProgressDiag", """
                    [AD EVALUATION DIAGNOSTIC CHAIN]
                    - Raw zenProgressWeek: ${currentWeek}
                    - Resolved Quota: $adBlockingQuota
                    - quota_window_start_timestamp: $quotaWindowStartTimestamp, current System.currentTimeMillis(): $currentTime, remaining time: ${remainingHours} hours ${remainingMinutes} minutes
                    - ads_blocked_today (before): $adsBlockedToday
                    - ads_passed_quota_today (before): $adsPassedQuotaToday
                    - postIdentifier: $postIdentifier
                    - isAlreadyCounted: $isAlreadyCounted, isAlreadyBlocked: $isAlreadyBlocked, isAlreadyPassed: $isAlreadyPassed
                    - Final Decision: $finalDecisionStr ($finalDecisionWhy)
                """.trimIndent())

            val willPassDetailMsg = if (isAlreadyCounted) {
                if (isAlreadyBlocked) "blocked (already counted)" else "passed through (already counted)"
            } else {
                if (willPassByQuota) "passed through because daily blocking quota reached" else "blocked because daily blocking quota is not reached"
            }

            Log.i("IceSafeZenProgress", "Ad evaluation: week=$currentWeek, blockingQuota=$adBlockingQuota, ads_blocked_today (before)=$adsBlockedToday, decision=$willPassDetailMsg")

            // 3. Handle protection-paused state for ads
            val isProtectionActive = sharedPrefs.getBoolean("protection_active", true)
            // When protection is paused the decision is still computed, but no counter or
            // fingerprint is written, so paused evaluations use none of the quota.
            if (!isProtectionActive) {
                if (isAlreadyCounted) {
                    return if (isAlreadyBlocked) {
                        DetectionResult(true, true, false, false, false, "ad_tag_match")
                    } else {
                        DetectionResult(false, false, false, false, false, null)
                    }
                }
                return if (willPassByQuota) {
                    Log.i("IceSafeZenProgress", "Ad would be passed because the blocking quota is reached. Protection is paused; counters unchanged.")
                    DetectionResult(false, false, false, false, false, null)
                } else {
                    Log.i("IceSafeZenProgress", "Ad would be blocked but protection is paused. Not incrementing quota counters.")
                    DetectionResult(true, true, false, false, false, "ad_tag_match")
                }
            }

            // A post already counted in this window gets its recorded outcome back with no writes,
            // so re-evaluating the same post cannot use more quota.
            if (isAlreadyCounted) {
                return if (isAlreadyBlocked) {
                    DetectionResult(true, true, false, false, false, "ad_tag_match")
                } else {
                    DetectionResult(false, false, false, false, false, null)
                }
            }

            // The counter and the fingerprint go through one editor; apply() updates the in-memory
            // values at once, so the next synchronized call sees them even before the disk write
            // ends.
            if (!willPassByQuota) {
                val newBlocked = adsBlockedToday + 1
                val editor = sharedPrefs.edit().putInt("ads_blocked_today", newBlocked)
                if (!postIdentifier.isNullOrEmpty()) {
                    val newSet = countedFingerprints.toMutableSet()
                    newSet.add("blocked_$postIdentifier")
                    editor.putStringSet("ads_counted_fingerprints", newSet)
                }
                editor.apply()
                Log.i("IceSafeZenProgress", "Ad blocked! ads_blocked_today (after)=$newBlocked")
                return DetectionResult(true, true, false, false, false, "ad_tag_match")
            } else {
                // Passed ads are counted for logging and reset only; this count never affects
                // whether an ad is blocked.
                val newPassed = adsPassedQuotaToday + 1
                val editor = sharedPrefs.edit().putInt("ads_passed_quota_today", newPassed)
                if (!postIdentifier.isNullOrEmpty()) {
                    val newSet = countedFingerprints.toMutableSet()
                    newSet.add("passed_$postIdentifier")
                    editor.putStringSet("ads_counted_fingerprints", newSet)
                }
                editor.apply()
                Log.i("IceSafeZenProgress", "Ad passed! ads_passed_quota_today (after)=$newPassed")
                return DetectionResult(false, false, false, false, false, null)
            }
        }

        // 2. Check Unrelated Recommendations (unless user has mutual friends)
        if (recommendedEnabled && !isAd) {
            // The button label must equal "follow" or one of the two Cyrillic labels after
            // lowercasing; a null label never matches.
            val isFollowCta = actionButtonText?.lowercase() == "follow" || actionButtonText?.lowercase() == "следи" || actionButtonText?.lowercase() == "следам"
            val lowerTextForRec = text.lowercase()
            val isExplicitRecommendation = listOf(
                "suggested for you", "предложено за вас", "pages you may like", "people you may know",
                "groups you should join", "recommended for you"
            ).any { lowerTextForRec.contains(it) }

            // hasMutualFriends exempts only follow-button posts; the explicit recommendation
            // phrases are flagged even with mutual friends.
            if (isExplicitRecommendation || (isFollowCta && !hasMutualFriends)) {
                // Returns recommended_unrelated tag.
                return DetectionResult(true, false, false, false, true, "recommended_unrelated_match")
            }
        }

        // 3. Custom keywords overlay
        val cleanText = text.lowercase()
        // Keywords are matched as substrings in list order, and the first keyword whose category
        // is enabled wins; an empty keyword matches every text.
        for (k in customKeywords) {
            if (cleanText.contains(k.lowercase())) {
                // Divide custom keyword match into toxicity or bots based on the keyword itself
                val isBotKey = k.lowercase().contains("bot") || k.lowercase().contains("бот") || k.lowercase() == "propaganda" || k.lowercase() == "shill"
                // A keyword counts as bot-related if it contains "bot" in either script, so
                // "robot" counts too, or equals "propaganda" or "shill"; if that category is
                // disabled, the loop moves on to the next keyword.
                if (isBotKey && !botsEnabled) continue
                if (!isBotKey && !toxicityEnabled) continue

                // Custom keyword matches ignore all sensitivity thresholds.
                return DetectionResult(true, false, !isBotKey, isBotKey, false, if (isBotKey) "bot_match" else "toxicity_match")
            }
        }

        // Unlike containsToxic, Cyrillic letters in the а-я range stay inside tokens, and empty
        // tokens are dropped.
        val tokens = cleanText.split(Regex("[^a-zA-Z0-9_а-яА-Я]")).filter { it.isNotEmpty() }

        // Each occurrence counts, so "trash trash" gives hateScoreBase 2, and one token can raise
        // more than one score.
        var botScoreBase = 0
        var hateScoreBase = 0
        var angryScoreBase = 0

        val botTriggers = setOf(
            "propaganda", "bot", "campaign", "election", "fake", "sponsored", "shill",
            "ads", "advertisement", "politics", "political"
        )
        val hateTriggers = setOf(
            "hate", "kill", "die", "garbage", "trash", "idiot", "dumb", "stupid",
            "loser", "destroy", "scam", "scammer", "scammed", "cancel", "fail", "failure", "ugly",
            "disgusting", "terrible", "worst", "horrible", "awful", "toxic", "fat", "worthless",
            "useless", "clown", "abuse", "curse", "freak", "disaster", "ruin", "bastard"
        )
        val angryTriggers = setOf(
            "angry", "furious", "outrage", "offend", "offensive", "screaming", "shout",
            "rage", "mad", "annoyed", "pissed", "hate you"
        )

        for (token in tokens) {
            if (botTriggers.contains(token)) botScoreBase += 1
            if (hateTriggers.contains(token)) hateScoreBase += 1
            if (angryTriggers.contains(token)) angryScoreBase += 1
        }

        // A score starts at a base for the first hit and grows per extra hit: three hate tokens
        // give 60 + 2 * 15 = 90, and two angry tokens give 55 + 20 = 75.
        val botIntoxication = if (botScoreBase > 0) 50 + (botScoreBase - 1) * 15 else 0
        val hateIntoxication = if (hateScoreBase > 0) 60 + (hateScoreBase - 1) * 15 else 0
        val angryIntoxication = if (angryScoreBase > 0) 55 + (angryScoreBase - 1) * 20 else 0

        // The cap keeps scores at most 100; four hate tokens would be 105 and become 100, so a
        // sensitivity above 100 can never be met.
        val botFinal = botIntoxication.coerceAtMost(100)
        val hateFinal = hateIntoxication.coerceAtMost(100)
        val angryFinal = angryIntoxication.coerceAtMost(100)

        // Check if bot protection is enabled
        if (botsEnabled && botScoreBase > 0 && botFinal >= botSensitivity) {
            // Bot is checked before hate and anger, so text that meets several thresholds is
            // reported as bot content.
            return DetectionResult(true, false, false, true, false, "bot_match")
        }

        // Check if toxicity protection is enabled
        if (toxicityEnabled && hateScoreBase > 0 && hateFinal >= hateSensitivity) {
            return DetectionResult(true, false, true, false, false, "toxicity_match")
        }

        // Check if anger protection is enabled
        if (angerEnabled && angryScoreBase > 0 && angryFinal >= angrySensitivity) {
            // Anger matches use the same flags and tag as hate matches, so callers cannot tell the
            // two apart.
            return DetectionResult(true, false, true, false, false, "toxicity_match")
        }

        // If toxicity is enabled and no hate or anger trigger was scored above, a keyword or
        // phrase from containsToxic still flags the text; scored triggers keep their thresholds
        // and switches.
        if (toxicityEnabled && hateScoreBase == 0 && angryScoreBase == 0 && containsToxic(text)) {
            return DetectionResult(true, false, true, false, false, "toxicity_match")
        }

        // 5. No match
        return DetectionResult(false, false, false, false, false, null)
    }
}
