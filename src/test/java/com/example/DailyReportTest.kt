/*
 * Runs AttentionDailyReportReceiver directly and reads the notification and next alarm through
 * Robolectric shadows. With the agent off the receiver posts nothing and schedules nothing. With
 * it on, it posts today's active time, saved time and blocked ads, then schedules the next report.
 */
package com.example

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DailyReportTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Shadows taken once from the application context; they see every notification and alarm
     * raised during the test.
     */
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))

    @Test
    fun receiverPostsTodaysFiguresOnlyWhileTheAgentIsOn() {
        AttentionDailyReportReceiver().onReceive(context, Intent())
        assertEquals(0, notifications.allNotifications.size)
        assertNull(alarms.peekNextScheduledAlarm())

        AttentionLedgerStore.setEnabled(context, true)
        val now = System.currentTimeMillis()
        AttentionLedgerStore.recordActivity(context, "com.reddit.frontpage", now - 20 * 60_000L)
        AttentionLedgerStore.recordActivity(context, "com.reddit.frontpage", now - 20 * 60_000L + 30_000)
        AttentionLedgerStore.recordBlockedAd(context, "com.reddit.frontpage", "ad-1")
        AttentionDailyReportReceiver().onReceive(context, Intent())

        val text = shadowOf(notifications.allNotifications.single()).contentText.toString()
        // Under a minute of activity prints as 0 мин, and one blocked ad shows 3 s saved.
        assertEquals("Активно 0 мин · Спасено 3 с · Блокирани реклами 1", text)
        // Posting the report also schedules the next alarm.
        assertNotNull(alarms.peekNextScheduledAlarm())
    }
}
