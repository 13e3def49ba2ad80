/*
 * Checks the shared EyeAttentionSessionState object: passive liveness from eye openness and head
 * position, confidence levels, and which attention states may count. The state is global, so
 * @After calls stop to keep it out of the next test. beginProofWindow forgets the blinks seen so
 * far. canCount passes during a session only while a LOOKING update is recent.
 */
package com.example

import android.os.SystemClock
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EyeAttentionSessionStateTest {
    @After
    fun stop() = EyeAttentionSessionState.stop()

    @Test
    fun blinksAndHeadMotionPassLivenessWithTheirConfidence() {
        EyeAttentionSessionState.start()
        // Openness falling to 0.12 and rising only to 0.18 is not a blink, so the count stays 0
        // and confidence stays low.
        EyeAttentionSessionState.updatePassiveLiveness(0.12f, 0.5f, 0.5f)
        EyeAttentionSessionState.updatePassiveLiveness(0.18f, 0.5f, 0.5f)
        assertEquals(0 to "low", EyeAttentionSessionState.blinkCount to EyeAttentionSessionState.livenessConfidence())
        EyeAttentionSessionState.updatePassiveLiveness(0.12f, 0.5f, 0.5f)
        // Falling to 0.12 and reopening to 0.22 counts one blink, raising confidence to medium.
        EyeAttentionSessionState.updatePassiveLiveness(0.22f, 0.5f, 0.5f)
        assertEquals(1 to "medium", EyeAttentionSessionState.blinkCount to EyeAttentionSessionState.livenessConfidence())
        // The second argument moves by 0.03, then the third; a blink plus motion on both gives
        // high.
        EyeAttentionSessionState.updatePassiveLiveness(0.3f, 0.53f, 0.5f)
        EyeAttentionSessionState.updatePassiveLiveness(0.3f, 0.5f, 0.53f)
        assertEquals("high", EyeAttentionSessionState.livenessConfidence())

        // A new proof window forgets the blinks; moving on both axes alone passes.
        EyeAttentionSessionState.beginProofWindow()
        EyeAttentionSessionState.updatePassiveLiveness(0.3f, 0.5f, 0.5f)
        // Motion on one axis alone, with no blink, does not pass.
        EyeAttentionSessionState.updatePassiveLiveness(0.3f, 0.53f, 0.5f)
        assertFalse(EyeAttentionSessionState.livenessPassed)
        // A 0.026 move on the third argument adds the second axis and passes; without a blink the
        // confidence is medium.
        EyeAttentionSessionState.updatePassiveLiveness(0.3f, 0.5f, 0.474f)
        assertTrue(EyeAttentionSessionState.livenessPassed)
        assertEquals("medium", EyeAttentionSessionState.livenessConfidence())
    }

    @Test
    fun onlyAFreshLookingStateCountsDuringASession() {
        // Outside a session counting is allowed and the banner reads DEMO.
        assertTrue(EyeAttentionSessionState.canCount())
        assertEquals("DEMO", EyeAttentionSessionState.bannerPrefix())
        EyeAttentionSessionState.start()
        // A new session starts unsure: the banner asks for a check and nothing counts.
        assertEquals("◌ ПРОВЕРКА" to false, EyeAttentionSessionState.bannerPrefix() to EyeAttentionSessionState.canCount())
        EyeAttentionSessionState.update(EyeAttentionState.LOOKING)
        val at = SystemClock.uptimeMillis()
        // A LOOKING update counts for 750 ms, so at+750 passes and at+751 fails; this relies on
        // the clock not moving between the update and the uptime read.
        assertTrue(EyeAttentionSessionState.canCount(at + 750))
        assertFalse(EyeAttentionSessionState.canCount(at + 751))
        assertEquals("👁 ГЛЕДА", EyeAttentionSessionState.bannerPrefix())
        EyeAttentionSessionState.update(EyeAttentionState.LOOKING_AWAY)
        // LOOKING_AWAY stops counting at once, even at an instant when LOOKING would still be
        // fresh.
        assertEquals("⊘ ПОГЛЕД НАСТРАНА" to false, EyeAttentionSessionState.bannerPrefix() to EyeAttentionSessionState.canCount(at))
        EyeAttentionSessionState.update(EyeAttentionState.NO_FACE)
        assertEquals("◌ НЕМА ЛИЦЕ", EyeAttentionSessionState.bannerPrefix())
    }
}
