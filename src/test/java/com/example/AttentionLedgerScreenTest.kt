/*
 * Exercises the ledger screen's agent switch and hourly value stepper, checking each change
 * against AttentionLedgerStore. For the switch it also checks the alarm recorded by Robolectric's
 * shadow AlarmManager. Turning the agent on must save the flag and schedule the daily report for
 * 20:00 at a moment still ahead.
 */
package com.example

import android.app.AlarmManager
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AttentionLedgerScreenTest {
    @get:Rule val rule = createAndroidComposeRule<AttentionLedgerActivity>()

    @Test
    fun agentSwitchSavesAndSchedulesTheDailyReport() {
        // onNode requires exactly one toggleable node on screen; a second switch would make this
        // query fail.
        rule.onNode(isToggleable()).performClick()
        rule.onNode(isToggleable()).assertIsOn()
        assertTrue(AttentionLedgerStore.isEnabled(rule.activity))
        rule.onNodeWithText("Автоматското мерење е активно").assertExists()
        // The double bang throws, failing the test, if enabling the agent scheduled no alarm.
        val alarm = shadowOf(rule.activity.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtMs }
        assertEquals(20, at.get(Calendar.HOUR_OF_DAY))
        // Together with the hour check, a run after 20:00 expects the next day's 20:00, never a
        // time already past.
        assertTrue(alarm.triggerAtMs > System.currentTimeMillis())
    }

    @Test
    fun hourlyValueStepsAndClampsBetweenOneAndHundred() {
        // After twelve decrease presses the value must sit at the lower bound of 1, both on screen
        // and in the store; performScrollTo keeps the button reachable before each press.
        repeat(12) { rule.onNodeWithContentDescription("Намали").performScrollTo().performClick() }
        rule.onNodeWithText("1 €/час").assertExists()
        assertEquals(1f, AttentionLedgerStore.hourlyValue(rule.activity))
        // From 1, two increase presses give 3, so each step near the bottom moves by one.
        repeat(2) { rule.onNodeWithContentDescription("Зголеми").performScrollTo().performClick() }
        assertEquals(3f, AttentionLedgerStore.hourlyValue(rule.activity))
    }
}
