/*
 * Checks geometry and text rules applied to feed content. It covers when a block counts as centred
 * on a 1080 by 2400 screen, and how AttentionVisualSessionLock settles on a new candidate. It also
 * covers which details ContentFingerprintUtil leaves out of a fingerprint, and which action labels
 * FacebookPromotionDetector treats as a promotion.
 */
package com.example

import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedGeometryAndFingerprintTest {
    @Test
    fun centredNeedsEnoughVisibleSurfaceNearTheMiddle() {
        // An 800 px block from 800 to 1600 fully covers the middle line at 1200.
        assertTrue(AttentionViewability.isCentered(Rect(0, 800, 1080, 1600), 1080, 2400))
        // A tall block counts by its visible height even at a low ratio.
        assertTrue(AttentionViewability.isCentered(0, -2000, 1080, 4000, 1080, 2400))
        // A block from 1700 down is visible but far from the middle.
        assertFalse(AttentionViewability.isCentered(0, 1700, 1080, 2400, 1080, 2400))
        // A block with zero height has no visible surface.
        assertFalse(AttentionViewability.isCentered(0, 800, 1080, 800, 1080, 2400))

        // A 600 px block from 700 to 1300 spans the middle line at 1200.
        assertTrue(AttentionViewability.isFeedCentered(0, 700, 1080, 1300, 1080, 2400))
        // Starting at 1201, one pixel below the middle, is already enough to fail.
        assertFalse(AttentionViewability.isFeedCentered(0, 1201, 1080, 2400, 1080, 2400))
        // A block only 400 px wide is too narrow even though it spans the middle.
        assertFalse(AttentionViewability.isFeedCentered(0, 1000, 400, 1800, 1080, 2400))
    }

    @Test
    fun sessionLockSwitchesOnlyAfterTheCandidateIsStable() {
        val lock = AttentionVisualSessionLock()
        // The first candidate is adopted at once.
        assertEquals("x", lock.resolve("x", 0))
        assertEquals("x", lock.resolve("b", 100))
        assertEquals("x", lock.resolve("c", 500))
        // c first appeared at 500 and is still not adopted 899 ms later; b at 100 never held long
        // enough to count.
        assertEquals("x", lock.resolve("c", 1_399))
        // At 1_400, 900 ms after c appeared, the lock switches.
        assertEquals("c", lock.resolve("c", 1_400))
        lock.reset()
        // After reset, the next candidate is adopted at once again.
        assertEquals("d", lock.resolve("d", 1_500))
    }

    @Test
    fun fingerprintIgnoresCountersTimesAndVerticalPosition() {
        // Every node shares the view id and right edge; only the top and left vary.
        fun node(top: Int, left: Int = 0) = AccessibilityNodeInfo.obtain().apply {
            setBoundsInScreen(Rect(left, top, 1080, top + 600))
            viewIdResourceName = "com.facebook.katana:id/post"
        }
        val first = ContentFingerprintUtil.calculateStableFingerprint("Ана Петрова · 5 min · 12 likes · Прекрасен ден на Охрид", node(100))
        // Different minute and like counts, and a top of 900 instead of 100, give the same
        // fingerprint.
        assertEquals(first, ContentFingerprintUtil.calculateStableFingerprint("Ана Петрова · 7 min · 30 likes · Прекрасен ден на Охрид", node(900)))
        // Moving the left edge by 40 changes the fingerprint.
        assertNotEquals(first, ContentFingerprintUtil.calculateStableFingerprint("Ана Петрова · 5 min · 12 likes · Прекрасен ден на Охрид", node(100, left = 40)))
        assertNotEquals(first, ContentFingerprintUtil.calculateStableFingerprint("Ана Петрова · Дожд во Скопје", node(100)))
        assertEquals(64, first.length)
    }

    @Test
    fun facebookPromotionIsAFollowActionWithoutMutualFriends() {
        // A Follow label, even padded with spaces, marks an unrelated promotion, and so does
        // Претплати се alone.
        assertTrue(FacebookPromotionDetector.isUnrelatedPromotionAction(listOf("Кафе бар", " Follow ")))
        assertTrue(FacebookPromotionDetector.isUnrelatedPromotionAction(listOf("Претплати се")))
        // A mutual friends label cancels the promotion.
        assertFalse(FacebookPromotionDetector.isUnrelatedPromotionAction(listOf("Follow", "3 заеднички пријатели")))
        // Follow inside longer text is not treated as the action label.
        assertFalse(FacebookPromotionDetector.isUnrelatedPromotionAction(listOf("Follow us on our site")))
    }
}
