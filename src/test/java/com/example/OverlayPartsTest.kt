/*
 * Tests the overlay's helper objects through the app's shared preferences file. The gallery pools
 * follow their switches and fall back when all are off. Art and messages are fixed per
 * fingerprint. The zen counter rolls over daily while keeping its total. Owner dismissals are
 * capped. The media guard mutes once and restores only after its last ad is released.
 */
package com.example

import android.content.Context
import android.media.AudioManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OverlayPartsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = context.getSharedPreferences("com.example.icesafe_preferences", Context.MODE_PRIVATE)

    @Test
    fun galleryPoolsFollowTheSwitchesWithAFallback() {
        // Samples 200 fingerprints so each art in the active pools is very likely to be picked at
        // least once.
        fun pool() = (0 until 200).map { GalleryImageProvider.getArt(context, "post-$it") }.toSet()
        assertEquals(GalleryImageProvider.WorldMasterpieces.toSet(), pool())
        // commit() writes synchronously, so the next pool() call sees the new switches.
        prefs.edit().putBoolean("pref_gallery_impressionism", false).putBoolean("pref_gallery_nature", true).commit()
        assertEquals((GalleryImageProvider.MacedonianHeritage + GalleryImageProvider.CalmingNature).toSet(), pool())
        prefs.edit().putBoolean("pref_gallery_macedonian", false).putBoolean("pref_gallery_nature", false).commit()
        // With all switches off, every pick is the single fallback drawable.
        assertEquals(setOf(R.drawable.img_zen_art), pool().map { it.drawableResId }.toSet())
        // A fingerprint always maps to the same art and the same message.
        assertEquals(GalleryImageProvider.getArt(context, "same"), GalleryImageProvider.getArt(context, "same"))
        assertEquals(MindfulMessageProvider.forFingerprint("same"), MindfulMessageProvider.forFingerprint("same"))
        // More than 10 distinct messages across 200 fingerprints shows the choice spreads.
        assertTrue((0 until 200).map { MindfulMessageProvider.forFingerprint("post-$it") }.toSet().size > 10)
    }

    @Test
    fun zenCounterResetsDailyAndKeepsTheTotal() {
        ZenCounter.incrementCounter(context)
        ZenCounter.incrementCounter(context)
        // Backdating the reset date makes the next read start a new day: today goes to 0 while the
        // total stays at 2, and one more increment gives 1 and 3.
        prefs.edit().putString("last_reset_date", "2020-01-01").commit()
        assertEquals(0 to 2, ZenCounter.getTodayCount(context) to ZenCounter.getAllTimeCount(context))
        ZenCounter.incrementCounter(context)
        assertEquals(1 to 3, ZenCounter.getTodayCount(context) to ZenCounter.getAllTimeCount(context))
    }

    @Test
    fun ownerDismissalsAreCappedAndARepeatDropsNothing() {
        val dismissed = { prefs.getStringSet("owner_dismissed_overlay_fingerprints", null)!! }
        for (i in 0 until 500) OwnerOverlayTrainingStore.recordOwnerDismissal(context, "fp-$i")
        // Repeating a known fingerprint at the cap of 500 leaves the set unchanged.
        OwnerOverlayTrainingStore.recordOwnerDismissal(context, "fp-0")
        assertEquals((0 until 500).map { "fp-$it" }.toSet(), dismissed())
        // A new fingerprint at the cap drops an older one, keeping the size at 500.
        OwnerOverlayTrainingStore.recordOwnerDismissal(context, "fp-new")
        assertEquals(500, dismissed().size)
        assertTrue(OwnerOverlayTrainingStore.isDismissed(context, "fp-new"))
        assertFalse(OwnerOverlayTrainingStore.isDismissed(context, "fp-other"))
        // The training examples are kept to 250.
        assertEquals(250, prefs.getStringSet("owner_overlay_training_examples", null)!!.size)
    }

    @Test
    fun mediaFadesOutOnceAndComesBackAfterTheLastAd() {
        val audio = context.getSystemService(AudioManager::class.java)
        fun settle() = shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        // Releases any ads still held from earlier use, so the guard starts empty and 9 becomes
        // the level it saves.
        SystemMediaVolumeGuard.restoreAll(context)
        settle()
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0)
        SystemMediaVolumeGuard.muteForAd(context, "ad-1")
        settle()
        SystemMediaVolumeGuard.muteForAd(context, "ad-2")
        settle()
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        // One ad is still held, so the volume stays at 0.
        SystemMediaVolumeGuard.releaseAd(context, "ad-1")
        settle()
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        // Releasing the last ad brings back the saved 9.
        SystemMediaVolumeGuard.releaseAd(context, "ad-2")
        settle()
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }
}
