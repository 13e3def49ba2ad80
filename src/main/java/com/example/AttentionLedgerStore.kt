/*
 * Tracks how long the user spends in selected social apps each day, how many sessions they open
 * and how many distinct ads were blocked, and raises limit alerts. All data lives in a private
 * SharedPreferences file under keys shaped like "yyyy-MM-dd.platformId.metric", plus "contract.*"
 * rule keys. recordActivity is the hot path: it maps a package to a platform, adds the gaps
 * between consecutive events to an in-memory pending map, writes that map out at most once per
 * second, then checks limits. The pending map and the last platform and time markers are shared
 * state, guarded by synchronized(this) on the object. The markers are also copied into prefs on
 * each flush so a session can continue after a process restart.
 */
package com.example

import android.content.Context
import android.os.PowerManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object AttentionLedgerStore {
    private const val PREFS = "com.example.icesafe_attention_ledger"
    private const val MAIN_PREFS = "com.example.icesafe_preferences"
    private const val KEY_ENABLED = "attention_ledger_enabled"
    private const val KEY_HOURLY_VALUE = "attention_hourly_value_eur"
    private const val KEY_LOGIC_VERSION = "attention_ledger_logic_version"
    private const val KEY_LAST_PLATFORM = "attention_ledger_last_platform"
    private const val KEY_LAST_EVENT_AT = "attention_ledger_last_event_at"
    private const val LOGIC_VERSION = 4
    /**
     * Events further apart than 30 seconds, even on the same platform, start a new session, and
     * the gap is not counted as active time.
     */
    private const val IDLE_LIMIT_MS = 30_000L
    private const val FLUSH_INTERVAL_MS = 1_000L
    /**
     * In snapshot, each blocked ad is credited with 3 seconds saved.
     */
    private const val SAVED_SECONDS_PER_AD = 3L

    private data class PlatformDefinition(
        val id: String,
        val name: String,
        val packages: Set<String>,
        val defaultCategory: String
    )

    /**
     * Package lookups take the first definition whose set contains the package, so both X packages
     * map to the id "x".
     */
    private val definitions = listOf(
        PlatformDefinition("facebook", "Facebook", setOf("com.facebook.katana"), "Комуникација"),
        PlatformDefinition("instagram", "Instagram", setOf("com.instagram.android"), "Забава"),
        PlatformDefinition("tiktok", "TikTok", setOf("com.zhiliaoapp.musically"), "Бесцелно скролање"),
        PlatformDefinition("youtube", "YouTube", setOf("com.google.android.youtube"), "Учење"),
        PlatformDefinition("x", "X (Twitter)", setOf("com.twitter.android", "com.x.android"), "Комуникација"),
        PlatformDefinition("linkedin", "LinkedIn", setOf("com.linkedin.android"), "Работа"),
        PlatformDefinition("reddit", "Reddit", setOf("com.reddit.frontpage"), "Забава"),
        PlatformDefinition("threads", "Threads", setOf("com.instagram.barcelona"), "Комуникација")
    )

    /**
     * Active milliseconds per platform id that have not been written to prefs yet; flushLocked
     * adds them to the stored totals and empties the map.
     */
    private val pendingMillis = ConcurrentHashMap<String, Long>()

    /**
     * A null platform or a zero time means "not known in memory", and recordActivity then reads
     * the copies saved by the last flush.
     */
    @Volatile private var lastPlatformId: String? = null
    @Volatile private var lastEventAt: Long = 0L
    /**
     * Kept in memory only and starts at 0, so the first recorded event after process start always
     * flushes.
     */
    @Volatile private var lastFlushAt: Long = 0L

    fun isEnabled(context: Context): Boolean {
        ensureLogicVersion(context)
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false)
    }

    fun setEnabled(context: Context, enabled: Boolean) {
        // Pending time is written before disabling so it is not lost; the session markers are then
        // removed from prefs and memory.
        if (!enabled) flush(context)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_ENABLED, enabled)
            .also { editor -> if (!enabled) editor.remove(KEY_LAST_PLATFORM).remove(KEY_LAST_EVENT_AT) }
            .apply()
        if (!enabled) {
            lastPlatformId = null
            lastEventAt = 0L
        }
    }

    fun hourlyValue(context: Context): Float {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        ensureLogicVersion(context)
        // Defaults to 10 when unset, and the upgrade wipe in ensureLogicVersion keeps the stored
        // value.
        return prefs.getFloat(KEY_HOURLY_VALUE, 10f)
    }

    fun setHourlyValue(context: Context, value: Float) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putFloat(KEY_HOURLY_VALUE, value.coerceIn(1f, 100f))
            .apply()
    }

    /**
     * Returns null when tracking is off, the package is blank or unknown, the platform is not
     * selected, or the screen is not interactive. Active time is the gap between consecutive
     * events on one platform. For example, tiktok events at 0, 10_000 and 25_000 ms add 10_000 and
     * 15_000 ms; a further event at 60_000 ms (gap 35_000) counts one new session and adds no
     * time.
     */
    fun recordActivity(context: Context, packageName: String?, now: Long = System.currentTimeMillis()): AttentionLimitAlert? {
        if (!isEnabled(context) || packageName.isNullOrBlank()) return null
        val platform = definitions.firstOrNull { packageName in it.packages } ?: return null
        if (!isSelected(context, platform.id)) return null
        val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        if (!power.isInteractive) return null

        synchronized(this) {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val lastPlatform = lastPlatformId ?: prefs.getString(KEY_LAST_PLATFORM, null)
            val lastTime = if (lastEventAt > 0) lastEventAt else prefs.getLong(KEY_LAST_EVENT_AT, 0L)
            // A negative delta, for example after the clock moves back, falls outside
            // 0..IDLE_LIMIT_MS and is treated as a new session.
            val delta = now - lastTime
            // Same platform within the idle window extends the current session; otherwise a new one starts.
            val continuousSession = lastPlatform == platform.id && delta in 0..IDLE_LIMIT_MS
            if (continuousSession) {
                pendingMillis[platform.id] = (pendingMillis[platform.id] ?: 0L) + delta
            } else {
                // Session counts are written to prefs at once instead of going through
                // pendingMillis, under the date of now.
                increment(context, dateKey(now), platform.id, "sessions", 1)
            }
            lastPlatformId = platform.id
            lastEventAt = now
            // flushLocked credits all pending time to the date of now, so time gathered just
            // before midnight lands on the new day.
            if (now - lastFlushAt >= FLUSH_INTERVAL_MS) flushLocked(context, now)
            // Limits are checked on every counted event, whether or not this call flushed, because
            // pendingMillis is included in the total.
            return evaluateLimitLocked(context, platform, now)
        }
    }

    fun platformRules(context: Context): List<AttentionPlatformRule> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return definitions.map { definition ->
            AttentionPlatformRule(
                definition.id,
                definition.name,
                prefs.getInt("contract.${definition.id}.limit_minutes", 30),
                prefs.getString("contract.${definition.id}.category", definition.defaultCategory) ?: definition.defaultCategory
            )
        }
    }

    fun updatePlatformRule(
        context: Context,
        platformId: String,
        limitMinutes: Int? = null,
        category: String? = null
    ) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().apply {
            // Only non-null arguments are written; the limit is clamped to 5..180, so 200 becomes
            // 180. The category is stored as given.
            limitMinutes?.let { putInt("contract.$platformId.limit_minutes", it.coerceIn(5, 180)) }
            category?.let { putString("contract.$platformId.category", it) }
        }.apply()
    }

    fun contractAdLimit(context: Context): Int {
        // Defaults to 10 when unset.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("contract.ad_limit", 10)
    }

    fun setContractAdLimit(context: Context, limit: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt("contract.ad_limit", limit.coerceIn(0, 100))
            .apply()
    }

    fun privacyRule(context: Context, key: String, fallback: Boolean = true): Boolean {
        // Keys share the "contract.privacy." prefix.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("contract.privacy.$key", fallback)
    }

    fun setPrivacyRule(context: Context, key: String, value: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("contract.privacy.$key", value).apply()
    }

    /**
     * Each call adds 10 minutes to today's effective limit for the platform. Because
     * warned_at_limit then falls below the new limit, another 100% alert can fire once the
     * extended limit is reached.
     */
    fun addTenMinutes(context: Context, platformId: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val key = "${dateKey(System.currentTimeMillis())}.$platformId.extension_minutes"
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 10).apply()
    }

    fun suppressWarningsToday(context: Context, platformId: String) {
        // The flag is keyed by today's date, so it stops applying the next day.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("${dateKey(System.currentTimeMillis())}.$platformId.suppress_warnings", true)
            .apply()
    }

    /**
     * Sets a five-minute window under today's date during which evaluateLimitLocked returns null,
     * and clears the session markers, in memory and their copies in prefs, so the next event
     * starts a new session.
     */
    fun finishSession(context: Context, platformId: String) {
        val until = System.currentTimeMillis() + 5 * 60 * 1000L
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong("${dateKey(System.currentTimeMillis())}.$platformId.finish_cooldown_until", until)
            .remove(KEY_LAST_PLATFORM)
            .remove(KEY_LAST_EVENT_AT)
            .apply()
        synchronized(this) {
            lastPlatformId = null
            lastEventAt = 0L
        }
    }

    fun categories(): List<String> =
        listOf("Учење", "Работа", "Комуникација", "Забава", "Бесцелно скролање")

    fun recordBlockedAd(context: Context, packageName: String?, fingerprint: String) {
        if (!isEnabled(context) || packageName.isNullOrBlank()) return
        val platform = definitions.firstOrNull { packageName in it.packages } ?: return
        if (!isSelected(context, platform.id)) return
        val today = dateKey(System.currentTimeMillis())
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val seenKey = "$today.${platform.id}.ad_fingerprints"
        synchronized(this) {
            // Fingerprints are stored per platform and day. A new set is built with seen +
            // fingerprint instead of changing the set from getStringSet, which SharedPreferences
            // callers must not modify.
            val seen = prefs.getStringSet(seenKey, emptySet()) ?: emptySet()
            // Each distinct ad is counted once per platform and day.
            if (fingerprint in seen) return
            prefs.edit()
                .putStringSet(seenKey, seen + fingerprint)
                .putInt("$today.${platform.id}.ads", prefs.getInt("$today.${platform.id}.ads", 0) + 1)
                .apply()
        }
    }

    fun flush(context: Context) {
        // Takes the same lock as recordActivity so pending time is not written twice or dropped.
        synchronized(this) { flushLocked(context, System.currentTimeMillis()) }
    }

    fun snapshot(context: Context, days: Int): AttentionLedgerSnapshot {
        ensureLogicVersion(context)
        flush(context)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Counts back whole calendar days from today, with day 0 being today; days below 1 are
        // treated as 1. For example, days = 7 covers today and the six days before it.
        val keys = (0 until days.coerceAtLeast(1)).map { dateKeyDaysAgo(it) }
        val platforms = definitions.map { definition ->
            PlatformAttention(
                definition.id,
                definition.name,
                keys.sumOf { prefs.getLong("$it.${definition.id}.active_ms", 0L) },
                keys.sumOf { prefs.getInt("$it.${definition.id}.sessions", 0) },
                keys.sumOf { prefs.getInt("$it.${definition.id}.ads", 0) }
            )
        }.filter { it.activeMillis > 0 || it.sessions > 0 || it.blockedAds > 0 }

        val totalAds = platforms.sumOf { it.blockedAds }
        return AttentionLedgerSnapshot(
            platforms,
            platforms.sumOf { it.activeMillis },
            platforms.sumOf { it.sessions },
            totalAds,
            totalAds * SAVED_SECONDS_PER_AD * 1000L
        )
    }

    fun supportedPlatformNames(): List<String> = definitions.map { it.name }

    private fun isSelected(context: Context, platformId: String): Boolean {
        val selected = context.getSharedPreferences(MAIN_PREFS, Context.MODE_PRIVATE)
            .getStringSet("future_agent_platforms", emptySet()) ?: emptySet()
        // An empty or missing selection means every supported platform is tracked.
        return selected.isEmpty() || platformId in selected
    }

    // Older ledger data is wiped on upgrade; only the enabled flag and hourly value survive.
    private fun ensureLogicVersion(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The first check runs without the lock to keep the common path cheap. It is repeated
        // inside the lock so that only one thread wipes the data.
        if (prefs.getInt(KEY_LOGIC_VERSION, 0) >= LOGIC_VERSION) return
        synchronized(this) {
            if (prefs.getInt(KEY_LOGIC_VERSION, 0) >= LOGIC_VERSION) return
            val enabled = prefs.getBoolean(KEY_ENABLED, false)
            val hourlyValue = prefs.getFloat(KEY_HOURLY_VALUE, 10f)
            // Pending time and the session markers are dropped along with the stored data, so no
            // old totals come back on the next flush.
            pendingMillis.clear()
            lastPlatformId = null
            lastEventAt = 0L
            prefs.edit()
                .clear()
                .putInt(KEY_LOGIC_VERSION, LOGIC_VERSION)
                .putBoolean(KEY_ENABLED, enabled)
                .putFloat(KEY_HOURLY_VALUE, hourlyValue)
                .apply()
        }
    }

    /**
     * The 100% case needs the total to reach the base limit plus today's extensions, and no
     * earlier alert for that same effective limit. The 80% case uses only the base limit and fires
     * once per day. With a base of 30 and no extension, 80% fires at 1_440_000 ms and 100% at
     * 1_800_000 ms. The reported minutes are rounded down.
     */
    private fun evaluateLimitLocked(context: Context, platform: PlatformDefinition, now: Long): AttentionLimitAlert? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val day = dateKey(now)
        if (prefs.getBoolean("$day.${platform.id}.suppress_warnings", false)) return null
        if (now < prefs.getLong("$day.${platform.id}.finish_cooldown_until", 0L)) return null
        val baseLimit = prefs.getInt("contract.${platform.id}.limit_minutes", 30)
        val extension = prefs.getInt("$day.${platform.id}.extension_minutes", 0)
        val effectiveLimit = baseLimit + extension
        val storedMs = prefs.getLong("$day.${platform.id}.active_ms", 0L)
        val pendingMs = pendingMillis[platform.id] ?: 0L
        val totalMs = storedMs + pendingMs
        val minutes = (totalMs / 60_000L).toInt()
        val warnedAt = prefs.getInt("$day.${platform.id}.warned_at_limit", 0)
        val percent = when {
            // Checked before the 80% case, so an event that crosses both thresholds at once
            // reports 100, which also stands for the day's 80% alert.
            totalMs >= effectiveLimit * 60_000L && warnedAt < effectiveLimit -> 100
            // Integer math in that order: 30 × 60_000 × 8 / 10 gives exactly 1_440_000.
            totalMs >= baseLimit * 60_000L * 8 / 10 && !prefs.getBoolean("$day.${platform.id}.warned_80", false) -> 80
            else -> null
        } ?: return null
        if (percent == 100) {
            prefs.edit().putInt("$day.${platform.id}.warned_at_limit", effectiveLimit).putBoolean("$day.${platform.id}.warned_80", true).apply()
        } else {
            prefs.edit().putBoolean("$day.${platform.id}.warned_80", true).apply()
        }
        return AttentionLimitAlert(platform.id, platform.name, percent, minutes, effectiveLimit)
    }

    private fun flushLocked(context: Context, now: Long) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val today = dateKey(now)
        // The session markers are written with the totals so that recordActivity can continue a
        // session from prefs after a restart.
        val editor = prefs.edit()
            .putString(KEY_LAST_PLATFORM, lastPlatformId)
            .putLong(KEY_LAST_EVENT_AT, lastEventAt)
        pendingMillis.forEach { (platformId, millis) ->
            val key = "$today.$platformId.active_ms"
            editor.putLong(key, prefs.getLong(key, 0L) + millis)
        }
        // apply updates the in-memory prefs at once, so reads right after clearing pendingMillis
        // already see the new totals.
        editor.apply()
        pendingMillis.clear()
        lastFlushAt = now
    }

    /**
     * A plain read-modify-write with no lock of its own; recordActivity calls it while holding the
     * lock.
     */
    private fun increment(context: Context, day: String, platformId: String, metric: String, amount: Int) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val key = "$day.$platformId.$metric"
        prefs.edit().putInt(key, prefs.getInt(key, 0) + amount).apply()
    }

    private fun dateKey(timestamp: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(timestamp))

    private fun dateKeyDaysAgo(daysAgo: Int): String {
        val calendar = Calendar.getInstance()
        // Subtracting DAY_OF_YEAR rolls back into the previous year when needed, in the default
        // time zone.
        calendar.add(Calendar.DAY_OF_YEAR, -daysAgo)
        return dateKey(calendar.timeInMillis)
    }
}
