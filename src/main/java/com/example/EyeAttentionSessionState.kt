/*
 * Holds process-wide attention and liveness state that the camera service writes and other code
 * reads. The service calls start, then update and updatePassiveLiveness for each frame, and stop
 * on destroy, while beginProofWindow restarts liveness counting inside a running session. canCount
 * and bannerPrefix turn the current state into a counting decision and a status label.
 */
package com.example

import android.os.SystemClock

object EyeAttentionSessionState {
    @Volatile var active = false
        private set
    @Volatile var state: EyeAttentionState = EyeAttentionState.INACTIVE
        private set
    @Volatile var updatedAtMs: Long = 0L
        private set
    @Volatile var blinkCount: Int = 0
        private set
    @Volatile var naturalMotionScore: Int = 0
        private set
    @Volatile var livenessPassed: Boolean = false
        private set
    private var eyesWereClosed = false
    /**
     * Head position from the first frame after a reset; motion is measured against this baseline,
     * not from frame to frame.
     */
    private var baselineHeadX: Float? = null
    private var baselineHeadY: Float? = null
    private var motionXSeen = false
    private var motionYSeen = false

    @Synchronized
    fun start() {
        active = true
        resetLiveness()
        update(EyeAttentionState.UNCERTAIN)
    }

    @Synchronized
    fun beginProofWindow() {
        resetLiveness()
    }

    fun update(newState: EyeAttentionState) {
        state = newState
        updatedAtMs = SystemClock.uptimeMillis()
    }

    @Synchronized
    fun stop() {
        active = false
        state = EyeAttentionState.INACTIVE
        updatedAtMs = 0L
        resetLiveness()
    }

    // Passive liveness from blinks and head movement, using only local heuristics.
    @Synchronized
    fun updatePassiveLiveness(eyeOpenness: Float, headX: Float, headY: Float) {
        val closed = eyeOpenness < 0.16f
        // A blink counts on reopening after closing below 0.16. Example: 0.12 then 0.22 counts one
        // blink, while 0.12 then 0.18 clears the closed flag without counting.
        if (eyesWereClosed && !closed && eyeOpenness > 0.20f) blinkCount += 1
        eyesWereClosed = closed

        val bx = baselineHeadX
        val by = baselineHeadY
        if (bx == null || by == null) {
            baselineHeadX = headX
            baselineHeadY = headY
        } else {
            if (kotlin.math.abs(headX - bx) >= 0.025f) motionXSeen = true
            if (kotlin.math.abs(headY - by) >= 0.025f) motionYSeen = true
            // The score runs from 0 to 2, one point for each axis on which the head has ever moved
            // 0.025 from the baseline; without a blink, both axes are needed to pass.
            naturalMotionScore = (if (motionXSeen) 1 else 0) + (if (motionYSeen) 1 else 0)
        }
        livenessPassed = blinkCount > 0 || naturalMotionScore >= 2
    }

    fun livenessConfidence(): String = when {
        blinkCount > 0 && naturalMotionScore >= 2 -> "high"
        livenessPassed -> "medium"
        else -> "low"
    }

    private fun resetLiveness() {
        blinkCount = 0
        naturalMotionScore = 0
        livenessPassed = false
        eyesWereClosed = false
        baselineHeadX = null
        baselineHeadY = null
        motionXSeen = false
        motionYSeen = false
    }

    // Without an active session everything counts; during a session only a fresh LOOKING state does.
    fun canCount(nowMs: Long = SystemClock.uptimeMillis()): Boolean {
        if (!active) return true
        // Example: a LOOKING state updated at 1000 ms counts until 1750 ms, after which a stalled
        // analyzer stops counting.
        return state == EyeAttentionState.LOOKING && nowMs - updatedAtMs <= 750L
    }

    fun bannerPrefix(): String = when {
        !active -> "DEMO"
        state == EyeAttentionState.LOOKING -> "👁 ГЛЕДА"
        state == EyeAttentionState.LOOKING_AWAY -> "⊘ ПОГЛЕД НАСТРАНА"
        state == EyeAttentionState.NO_FACE -> "◌ НЕМА ЛИЦЕ"
        else -> "◌ ПРОВЕРКА"
    }
}
