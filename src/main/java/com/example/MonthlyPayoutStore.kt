/*
 * Keeps one MonetizationAttentionResults per calendar month ("yyyy-MM") in a private preferences
 * file, built from AttentionMarketplaceDemoStore's running totals. recordVerifiedAttention adds to
 * the current month what those totals grew since the last call; the advertiser budget follows from
 * the user value at the 62.5 % user share, and the marketplace cost pool is the rest.
 * prepareDueStatements marks every month that has ended as a prepared statement.
 * MonthlyPayoutScheduler wakes MonthlyPayoutReceiver at the start of each month to do that.
 */
package com.example

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONObject

object MonthlyPayoutStore {
    private const val PREFS = "com.example.icesafe_monthly_payout"
    private const val KEY_MONTHS = "months_v1"
    private const val KEY_LAST_INTERVALS = "last_verified_intervals"
    private const val KEY_LAST_SECONDS = "last_verified_seconds"
    private const val KEY_LAST_MICROS = "last_user_value_micros"

    @Synchronized
    fun recordVerifiedAttention(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val intervals = AttentionMarketplaceDemoStore.verifiedIntervalCount(context)
        val seconds = AttentionMarketplaceDemoStore.verifiedSeconds(context)
        val micros = AttentionMarketplaceDemoStore.pendingMicros(context)
        val months = readMonths(prefs)
        val period = period(System.currentTimeMillis())
        val month = months.optJSONObject(period) ?: JSONObject()
        // Only the growth of the demo store's running total since the last call is added, clamped
        // at zero. For example, a last value of 100_000 and a current 162_500 add 62_500. If the
        // total drops, nothing is subtracted and the lower value becomes the new baseline.
        val userValue = month.optLong("userValueMicros") + (micros - prefs.getLong(KEY_LAST_MICROS, 0L)).coerceAtLeast(0L)
        // The user value is 62.5 % of the budget, so budget = userValue / 0.625 in integer micros.
        // For example, 62_500 gives 100_000, leaving a cost pool of 37_500; a userValue of 1 gives
        // a budget of 1 and a pool of 0.
        val budget = userValue * 1_000L / 625L
        // acceptedOffers is overwritten with the current count of accepted offers, while the
        // verified counters below accumulate their deltas.
        month.put("acceptedOffers", AttentionMarketplaceDemoStore.acceptedOfferIds(context).size)
            .put("verifiedAds", month.optInt("verifiedAds") + (intervals - prefs.getInt(KEY_LAST_INTERVALS, 0)).coerceAtLeast(0))
            .put("verifiedAttentionSeconds", month.optInt("verifiedAttentionSeconds") + (seconds - prefs.getInt(KEY_LAST_SECONDS, 0)).coerceAtLeast(0))
            .put("userValueMicros", userValue)
            .put("advertiserBudgetMicros", budget)
            .put("marketplaceCostPoolMicros", budget - userValue)
        months.put(period, month)
        // The months and the three baselines go in one edit, so the next call's deltas are
        // measured from exactly what was recorded here.
        prefs.edit()
            .putString(KEY_MONTHS, months.toString())
            .putInt(KEY_LAST_INTERVALS, intervals)
            .putInt(KEY_LAST_SECONDS, seconds)
            .putLong(KEY_LAST_MICROS, micros)
            .apply()
    }

    /**
     * Months before the current one that are not yet prepared become prepared, stamped with now.
     */
    @Synchronized
    fun prepareDueStatements(context: Context, now: Long = System.currentTimeMillis()) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val months = readMonths(prefs)
        val current = period(now)
        // Periods are zero-padded "yyyy-MM" strings, so comparing them as strings orders them by
        // time; only months before now's month qualify.
        months.keys().asSequence().toList().filter { it < current }.forEach { period ->
            val month = months.getJSONObject(period)
            // A month that is already prepared keeps its first preparedAt.
            if (!month.optBoolean("prepared")) month.put("prepared", true).put("preparedAt", now)
        }
        prefs.edit().putString(KEY_MONTHS, months.toString()).apply()
    }

    /**
     * Every month with recorded attention, newest first; prepared tells which are statements.
     */
    fun statements(context: Context): List<MonthlyPayoutStatement> {
        val months = readMonths(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE))
        // Descending string order of "yyyy-MM" keys puts the newest month first.
        return months.keys().asSequence().sortedDescending().map { period ->
            val month = months.getJSONObject(period)
            MonthlyPayoutStatement(
                period = period,
                prepared = month.optBoolean("prepared"),
                preparedAt = month.optLong("preparedAt"),
                results = MonetizationAttentionResults(
                    acceptedOffers = month.optInt("acceptedOffers"),
                    verifiedAds = month.optInt("verifiedAds"),
                    verifiedAttentionSeconds = month.optInt("verifiedAttentionSeconds"),
                    advertiserBudgetMicros = month.optLong("advertiserBudgetMicros"),
                    userValueMicros = month.optLong("userValueMicros"),
                    marketplaceCostPoolMicros = month.optLong("marketplaceCostPoolMicros")
                )
            )
        }.toList()
    }

    fun reset(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    private fun readMonths(prefs: android.content.SharedPreferences): JSONObject =
        runCatching { JSONObject(prefs.getString(KEY_MONTHS, null) ?: "{}") }.getOrElse { JSONObject() }

    /**
     * SimpleDateFormat uses the device's default time zone, so month boundaries follow local time.
     */
    private fun period(time: Long): String = SimpleDateFormat("yyyy-MM", Locale.US).format(Date(time))
}

object MonthlyPayoutScheduler {
    private const val REQUEST_CODE = 3000

    fun schedule(context: Context) {
        // This moves to the first day of the current month at 00:00 local time, then adds one
        // month. A call at any moment in a month therefore targets the start of the next month,
        // even a call made at 00:00 on the 1st.
        val next = Calendar.getInstance().apply {
            set(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            add(Calendar.MONTH, 1)
        }
        val intent = Intent(context, MonthlyPayoutReceiver::class.java).setAction(MonthlyPayoutReceiver.ACTION_PREPARE)
        // A fixed request code and the same action make this PendingIntent match any earlier one,
        // so FLAG_UPDATE_CURRENT reuses it and the alarm below replaces the previous one.
        val pending = PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // RTC_WAKEUP fires at wall-clock time even if the device is asleep; set is inexact, so
        // delivery may come somewhat after the target.
        context.getSystemService(AlarmManager::class.java).set(AlarmManager.RTC_WAKEUP, next.timeInMillis, pending)
    }
}
