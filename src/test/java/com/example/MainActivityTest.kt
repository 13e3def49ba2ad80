/*
 * Drives MainActivity's Compose guide and home screen and checks which screen each button opens.
 * The check pops the intents the shadow activity recorded. The guide's steps follow two settings:
 * whether the service's component is listed in the enabled accessibility services, and whether
 * overlays may be drawn. The tests change these and then cycle the activity so it sees the change.
 * The second test shows that skipping the guide survives a recreate, and that the home screen then
 * offers the demo prompt and its screen buttons.
 */
package com.example

import android.content.ComponentName
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Robolectric removes each started intent as it is read, so every call must follow exactly one
     * click, in order.
     */
    private fun nextStarted() = shadowOf(rule.activity).nextStartedActivity

    /**
     * Dropping to STARTED and back to RESUMED pauses and resumes the activity, which is when these
     * tests expect the changed settings to be noticed.
     */
    private fun resume() {
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
    }

    @Test
    fun guideAdvancesWithTheTwoPermissionFlags() {
        ShadowSettings.setCanDrawOverlays(false)
        rule.onNodeWithText("Добредојде во ICE SAFE").assertExists()
        rule.onNodeWithText("Започни").performClick()
        rule.onNodeWithText("Дозволи заштита").performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted().action)

        val service = ComponentName(rule.activity, IceSafeProtectionService::class.java).flattenToString()
        // Another service comes first in the colon-separated list, so the app's entry is matched
        // inside the list, not as the whole value.
        Settings.Secure.putString(rule.activity.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "other/.Service:$service")
        resume()
        rule.onNodeWithText("Дозволи приказ").performClick()
        nextStarted().let {
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, it.action)
            // The overlay settings intent carries the app's package URI.
            assertEquals("package:com.example", it.dataString)
        }

        ShadowSettings.setCanDrawOverlays(true)
        resume()
        rule.onNodeWithText("Заштитата е подготвена").assertExists()
        rule.onNodeWithText("Продолжи").performClick()
        rule.onNodeWithText("Избери режим").performClick()
        // The mode button opens the marketplace demo before the final "ready" page shows.
        assertEquals(AttentionMarketplaceDemoActivity::class.java.name, nextStarted().component!!.className)
        rule.onNodeWithText("ICE SAFE е подготвен").assertExists()
        rule.onNodeWithText("Заврши").performClick()
        rule.onNodeWithText("ICE SAFE е подготвен").assertDoesNotExist()
    }

    @Test
    fun skippedGuideStaysDoneTheOfferPromptFollowsAndTheButtonsOpenTheirScreens() {
        rule.onNodeWithText("Прескокни").performClick()
        // The skip is stored, so after recreation the welcome page stays gone.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("Добредојде во ICE SAFE").assertDoesNotExist()
        // With the guide done, the prompt for 3 demo offers appears.
        rule.onNodeWithText("Имате 3 demo-понуди").assertExists()
        rule.onNodeWithText("Разгледај и прифати").performClick()
        assertEquals(AttentionMarketplaceDemoActivity::class.java.name, nextStarted().component!!.className)

        mapOf(
            "Attention Ledger" to AttentionLedgerActivity::class.java,
            "Attention Marketplace" to AttentionMarketplaceDemoActivity::class.java,
            "Future Agent" to FutureAgentActivity::class.java,
            "Eye Verification" to EyeVerificationPrototypeActivity::class.java
        ).forEach { (label, screen) ->
            rule.onNodeWithText(label).performScrollTo().performClick()
            // Each home button is scrolled into view first, since it may sit below the visible
            // area, and must start its own activity.
            assertEquals(screen.name, nextStarted().component!!.className)
        }

        ZenCounter.incrementCounter(rule.activity)
        ZenCounter.incrementCounter(rule.activity)
        rule.onNodeWithText("Денес").assertExists()
        // Two increments make exactly two nodes read "2"; any other node showing that text would
        // break this count.
        rule.onAllNodesWithText("2").assertCountEquals(2)
    }
}
