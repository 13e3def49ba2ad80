/*
 * Drives the contract screen under Robolectric and checks that its stepper buttons write straight
 * to AttentionLedgerStore. Each step finds a button through a labelled sibling, presses it, and
 * then checks both the text on screen and the stored value. The screen and the store must
 * therefore agree after every single click.
 */
package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AttentionContractScreenTest {
    /**
     * Launches AttentionContractActivity before each test; rule.activity is the Context used to
     * read the stores.
     */
    @get:Rule val rule = createAndroidComposeRule<AttentionContractActivity>()

    @Test
    fun limitAndAdMaximumStepsAreSaved() {
        rule.onNodeWithText("МОИТЕ УСЛОВИ").assertExists()
        // Each stepper row holds minus then plus.
        rule.onAllNodes(hasClickAction() and hasAnySibling(hasText("Facebook")))[1].performClick()
        // One press of the plus button leaves the row showing 35м, and the stored facebook rule
        // must hold the same 35, so the value is saved on the click itself.
        rule.onNodeWithText("35м").assertExists()
        assertEquals(35, AttentionLedgerStore.platformRules(rule.activity).first { it.id == "facebook" }.limitMinutes)
        rule.onNodeWithText("Прифатлив дневен максимум").performScrollTo()
        // The scroll brings the ad row on screen first; index 0 is that row's minus button, and
        // one press must leave the daily ad maximum at 5.
        rule.onAllNodes(hasClickAction() and hasAnySibling(hasText("Прифатлив дневен максимум")))[0].performClick()
        assertEquals(5, AttentionLedgerStore.contractAdLimit(rule.activity))
        rule.onNodeWithText("5 реклами").assertExists()
    }
}
