/*
 * Keeps two blocked-item counters in a private SharedPreferences file: an all-time total, and a
 * daily count tied to a stored yyyy-MM-dd date. incrementCounter and getTodayCount both call
 * checkAndResetDailyCounter first, so the daily count is zeroed the first time either runs on a
 * new date. getAllTimeCount skips that check because the total never resets. Each increment also
 * notifies ZenWidgetManager.
 */
package com.example

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ZenCounter {
    // Estimated seconds of attention saved per blocked item.
    const val SECONDS_PER_BLOCKED_ITEM = 3
    
    // Estimated value of one minute of attention, in euros.
    const val EUR_PER_MINUTE_ATTENTION = 0.015
    
    private fun getTodayDateString(): String {
        // Locale.US keeps the digits ASCII, so the stored string still compares equal after a
        // locale change; the date uses the device's default time zone.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        return sdf.format(Date())
    }
    
    fun checkAndResetDailyCounter(prefs: SharedPreferences) {
        val today = getTodayDateString()
        // On first run the stored date is empty and never equals today, so the reset writes
        // today's date and a zero count.
        val lastDate = prefs.getString("last_reset_date", "") ?: ""
        if (lastDate != today) {
            prefs.edit()
                .putInt("blocked_content_count_today", 0)
                .putString("last_reset_date", today)
                .apply()
            Log.i("ZenCounter", "New day detected. Daily counter reset to 0. Date: $today")
        }
    }

    fun incrementCounter(context: Context) {
        val prefs = context.getSharedPreferences("com.example.icesafe_preferences", Context.MODE_PRIVATE)
        // The reset comes before the reads so yesterday's count is not carried into today; apply
        // updates the in-memory values at once, so the getInt calls below see the reset.
        checkAndResetDailyCounter(prefs)
        val current = prefs.getInt("blocked_content_count", 0)
        val currentToday = prefs.getInt("blocked_content_count_today", 0)
        val nextTotal = current + 1
        val nextToday = currentToday + 1
        prefs.edit()
            .putInt("blocked_content_count", nextTotal)
            .putInt("blocked_content_count_today", nextToday)
            .apply()
            
        Log.i("ZenCounter", "Counter incremented! Today: $nextToday, All-Time: $nextTotal")
        // Refresh homescreen widget
        ZenWidgetManager.onItemBlocked(context)
    }
    
    fun getAllTimeCount(context: Context): Int {
        return context.getSharedPreferences("com.example.icesafe_preferences", Context.MODE_PRIVATE)
            .getInt("blocked_content_count", 0)
    }
    
    fun getTodayCount(context: Context): Int {
        val prefs = context.getSharedPreferences("com.example.icesafe_preferences", Context.MODE_PRIVATE)
        checkAndResetDailyCounter(prefs)
        return prefs.getInt("blocked_content_count_today", 0)
    }
}
