/*
 * Builds marketplace data (open mode, one accepted offer, three verified intervals) and runs the
 * monthly receiver directly. The receiver leaves one unprepared statement for the running month
 * and schedules its next run. Preparing due statements at that alarm time marks the statement
 * prepared. Resetting the demo store then removes every statement.
 */
package com.example

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MonthlyPayoutTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun receiverPreparesEndedMonthsAndSchedulesTheNextRun() {
        AttentionMarketplaceDemoStore.setMode(context, MarketplaceMode.OPEN_TO_OFFERS)
        AttentionMarketplaceDemoStore.accept(context, "tiktok_01")
        AttentionMarketplaceDemoStore.recordVerifiedInterval(context, "fp-1", valueMicros = 62_500, durationSeconds = 15)
        // Same fingerprint and value as the line above, so the totals show how a repeated interval
        // is counted.
        AttentionMarketplaceDemoStore.recordVerifiedInterval(context, "fp-1", valueMicros = 62_500, durationSeconds = 15)
        AttentionMarketplaceDemoStore.recordVerifiedInterval(context, "fp-2", valueMicros = 125_000, durationSeconds = 30)

        MonthlyPayoutReceiver().onReceive(context, Intent(MonthlyPayoutReceiver.ACTION_PREPARE))
        val current = MonthlyPayoutStore.statements(context).single()
        assertFalse(current.prepared)
        // The numbers show the repeated fp-1 interval counted once: 15 + 30 = 45 s and 62,500 +
        // 125,000 = 187,500 micros, which with 112,500 makes 300,000.
        assertEquals(MonetizationAttentionResults(1, 2, 45, 300_000, 187_500, 112_500), current.results)
        // The next alarm is read back in the default time zone, where it must fall at midnight on
        // the 1st and in the future.
        val next = Calendar.getInstance().apply { timeInMillis = shadowOf(context.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!.triggerAtMs }
        assertEquals(1, next.get(Calendar.DAY_OF_MONTH))
        assertEquals(0, next.get(Calendar.HOUR_OF_DAY))
        assertTrue(next.timeInMillis > System.currentTimeMillis())

        // Preparing at the alarm time means the statement's month has ended, so it becomes
        // prepared with that time stamped.
        MonthlyPayoutStore.prepareDueStatements(context, next.timeInMillis)
        val prepared = MonthlyPayoutStore.statements(context).single()
        assertTrue(prepared.prepared)
        assertEquals(next.timeInMillis, prepared.preparedAt)

        AttentionMarketplaceDemoStore.reset(context)
        assertEquals(emptyList<MonthlyPayoutStatement>(), MonthlyPayoutStore.statements(context))
    }
}
