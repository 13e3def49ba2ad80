/*
 * Debounces a string fingerprint: resolve returns the held value and switches to a new one only
 * after the same candidate keeps arriving for the stable interval. All three fields are guarded by
 * the instance monitor. reset clears them, so the next resolve adopts its candidate immediately.
 */
package com.example

/**
 * Small anti-flicker guard for visual fingerprints.
 *
 * A new candidate fingerprint replaces the current one only after it has been reported
 * continuously for at least [stableTransitionMs]; until then the current fingerprint is kept.
 */
class AttentionVisualSessionLock(
    private val stableTransitionMs: Long = 900L,
) {
    private var fingerprint: String? = null
    private var pendingFingerprint: String? = null
    private var pendingSinceMs: Long = 0L

    @Synchronized
    fun resolve(candidate: String, nowMs: Long = System.currentTimeMillis()): String {
        val current = fingerprint
        if (current == null) {
            fingerprint = candidate
            return candidate
        }

        // Seeing the current value again cancels any pending switch.
        if (candidate == current) {
            pendingFingerprint = null
            return current
        }

        // A different candidate restarts the timer, so alternating candidates never take over.
        // Example with current X: B at 0 keeps X, B at 500 keeps X, and B at 900 returns B.
        if (pendingFingerprint != candidate) {
            pendingFingerprint = candidate
            pendingSinceMs = nowMs
            return current
        }

        return if (nowMs - pendingSinceMs >= stableTransitionMs) {
            fingerprint = candidate
            pendingFingerprint = null
            candidate
        } else {
            current
        }
    }

    @Synchronized
    fun reset() {
        fingerprint = null
        pendingFingerprint = null
        pendingSinceMs = 0L
    }
}
