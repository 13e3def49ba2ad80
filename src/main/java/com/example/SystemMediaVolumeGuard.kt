/*
 * Fades the music stream to silence while any covered ad is active, then fades it back once none
 * remain. Every public call posts to the main looper, so the fingerprint set, saved volume and
 * generation counter are touched on one thread only. The first mute saves the pre-ad volume, and
 * each fade bumps the generation so stale steps from an older fade stop.
 */
package com.example

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log

object SystemMediaVolumeGuard {
    private const val STEPS = 10
    private const val FADE_OUT_MS = 350L
    private const val FADE_IN_MS = 250L

    private val mainHandler = Handler(Looper.getMainLooper())
    private val activeAdFingerprints = linkedSetOf<String>()
    /**
     * Null means no pre-ad volume is held.
     */
    private var savedMediaVolume: Int? = null
    private var animationGeneration = 0

    fun muteForAd(context: Context, fingerprint: String) {
        val appContext = context.applicationContext
        mainHandler.post {
            // A repeated mute for the same fingerprint is dropped, so one release undoes it.
            if (!activeAdFingerprints.add(fingerprint)) return@post
            val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Only the first overlapping ad saves, so later ads never record the already-lowered
            // level as the one to restore.
            if (savedMediaVolume == null) {
                savedMediaVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            }
            animateVolume(audioManager, requestedTarget = 0, durationMs = FADE_OUT_MS)
            Log.i("IceSafeAudioShield", "System media fade-out engaged for covered ad")
        }
    }

    fun releaseAd(context: Context, fingerprint: String) {
        val appContext = context.applicationContext
        mainHandler.post {
            val removed = activeAdFingerprints.remove(fingerprint)
            // Unknown fingerprints, or releases while other ads remain, leave the volume down.
            if (!removed || activeAdFingerprints.isNotEmpty()) return@post
            restoreSavedVolume(appContext)
        }
    }

    fun restoreAll(context: Context) {
        val appContext = context.applicationContext
        mainHandler.post {
            activeAdFingerprints.clear()
            restoreSavedVolume(appContext)
        }
    }

    private fun restoreSavedVolume(context: Context) {
        val targetVolume = savedMediaVolume ?: return
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        animateVolume(audioManager, targetVolume, FADE_IN_MS) {
            // A mute arriving during the fade-in keeps the saved volume for the next restore.
            if (activeAdFingerprints.isEmpty()) {
                savedMediaVolume = null
                Log.i("IceSafeAudioShield", "Previous system media volume restored")
            }
        }
    }

    private fun animateVolume(
        audioManager: AudioManager,
        requestedTarget: Int,
        durationMs: Long,
        onComplete: (() -> Unit)? = null
    ) {
        animationGeneration++
        val generation = animationGeneration
        val start = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val target = requestedTarget.coerceIn(0, maxVolume)

        // Already at target: no steps are scheduled and onComplete runs at once.
        if (start == target) {
            onComplete?.invoke()
            return
        }

        for (step in 1..STEPS) {
            // Steps are spaced evenly, so a 350 ms fade-out fires every 35 ms.
            mainHandler.postDelayed({
                // A newer animation has started; drop this stale step.
                if (generation != animationGeneration) return@postDelayed
                val progress = step.toFloat() / STEPS.toFloat()
                // Example: start 8, target 0, step 3 gives 8 - 2.4 = 5.6, truncated to 5; step 10
                // lands exactly on target.
                val next = (start + ((target - start) * progress)).toInt().coerceIn(0, maxVolume)
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, next, 0)
                if (step == STEPS) onComplete?.invoke()
            }, durationMs * step / STEPS)
        }
    }
}
