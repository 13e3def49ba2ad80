/*
 * Registers through the future agent screen and checks that AttentionLedgerStore then counts only
 * the platform chosen there. FutureAgentRegistrationStore holds the chosen platform ids and
 * interests, and the ledger reads the platform set. Signing out clears that set and brings back
 * the registration button.
 */
package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FutureAgentScreenTest {
    @get:Rule val rule = createAndroidComposeRule<FutureAgentActivity>()

    @Test
    fun registeringSavesPlatformIdsThatTheLedgerHonours() {
        rule.onNodeWithText("НЕ СИ РЕГИСТРИРАН").assertExists()
        rule.onNodeWithText("Учење").performClick()
        rule.onNodeWithText("Facebook").performClick()
        rule.onNodeWithText("Регистрирај се").performScrollTo().performClick()
        rule.onNodeWithText("РЕГИСТРИРАН СИ").assertExists()
        // Reads the same saved choices the screen wrote.
        val store = FutureAgentRegistrationStore(rule.activity)
        assertEquals(setOf("facebook"), store.selectedPlatforms())
        assertEquals(setOf("Учење"), store.selectedInterests())

        AttentionLedgerStore.setEnabled(rule.activity, true)
        val now = System.currentTimeMillis()
        // recordActivity also returns null when no alert fires, so the snapshot below is the real
        // check that instagram was ignored.
        assertNull(AttentionLedgerStore.recordActivity(rule.activity, "com.instagram.android", now))
        AttentionLedgerStore.recordActivity(rule.activity, "com.facebook.katana", now + 1_000)
        // Only facebook, the registered platform, gets a row.
        assertEquals(listOf("facebook"), AttentionLedgerStore.snapshot(rule.activity, 1).platforms.map { it.id })

        rule.onNodeWithText("Одјави се").performScrollTo().performClick()
        rule.onNodeWithText("НЕ СИ РЕГИСТРИРАН").assertExists()
        // Signing out empties the saved platform set.
        assertEquals(emptySet<String>(), store.selectedPlatforms())
        assertNotNull(rule.onNodeWithText("Регистрирај се").performScrollTo())
    }
}
