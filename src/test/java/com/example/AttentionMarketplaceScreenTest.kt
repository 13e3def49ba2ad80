/*
 * Walks the marketplace demo screen end to end. Offers stay disabled until the user opens to
 * offers, and an accepted offer is then watched under Compose's test clock. Only a watch that runs
 * long enough yields a verified interval and a signed proof. AndroidKeyStoreStandIn is installed
 * before each test, and the final reset must clear counters and proofs while keeping the chosen
 * mode.
 */
package com.example

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class AttentionMarketplaceScreenTest {
    @get:Rule val rule = createAndroidComposeRule<AttentionMarketplaceDemoActivity>()

    @Before
    fun installKeyStore() = AndroidKeyStoreStandIn.install()

    @Test
    fun acceptIsGatedByModeAndAWatchedOfferIsVerifiedOnce() {
        // The first Прифати button belongs to the first offer and is disabled in the default mode.
        rule.onAllNodesWithText("Прифати").onFirst().performScrollTo().assertIsNotEnabled()
        rule.onNodeWithText("Отворен сум за понуди").performScrollTo().performClick()
        assertEquals(MarketplaceMode.OPEN_TO_OFFERS, AttentionMarketplaceDemoStore.mode(rule.activity))
        rule.onAllNodesWithText("Прифати").onFirst().performScrollTo().assertIsEnabled().performClick()
        // The first offer on screen is meta_facebook_01, so the first enabled button accepts it.
        assertEquals(setOf("meta_facebook_01"), AttentionMarketplaceDemoStore.acceptedOfferIds(rule.activity))

        rule.onNodeWithText("Гледај во ICE SAFE · demo").performScrollTo().performClick()
        // mainClock moves Compose time forward 10 s without waiting in real time.
        rule.mainClock.advanceTimeBy(10_000)
        // Leaving before the duration records nothing.
        rule.onNodeWithText("Прекини").performClick()
        assertEquals(0, AttentionMarketplaceDemoStore.verifiedIntervalCount(rule.activity))

        rule.onNodeWithText("Гледај во ICE SAFE · demo").performScrollTo().performClick()
        // 16 s clears the required watch; the proof then holds 15 verified seconds, not 16.
        rule.mainClock.advanceTimeBy(16_000)
        rule.onNodeWithText("✓ Интервалот е верификуван").assertExists()
        rule.onNodeWithText("Назад кон понудите").performClick()
        rule.onNodeWithText("✓ Верификувано").performScrollTo()
        assertEquals(1, AttentionMarketplaceDemoStore.verifiedIntervalCount(rule.activity))
        assertEquals(1, AttentionProofStore.summary(rule.activity).proofCount)
        assertEquals(15L, AttentionProofStore.summary(rule.activity).verifiedSeconds)
        // One verified interval leaves €0.0625 pending on screen.
        rule.onNodeWithText("Во чекање: €0.0625").performScrollTo()

        rule.onNodeWithText("Ресетирај го demo Ledger").performScrollTo().performClick()
        rule.onNodeWithText("Верификувани интервали: 0").performScrollTo()
        rule.onNodeWithText("Потпишани докази: 0").assertExists()
        // The reset leaves the mode as it was, so offers stay acceptable.
        assertEquals(MarketplaceMode.OPEN_TO_OFFERS, AttentionMarketplaceDemoStore.mode(rule.activity))
    }
}
