/*
 * Keeps the user's opt-in flag and calibrated gaze center in private shared preferences and uses
 * them to relaunch EyeAttentionForegroundService. saveAndEnable writes all three values, disable
 * clears only the flag, and startIfPreviouslyEnabled reads them back to start the service.
 */
package com.example

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object EyeVerificationConsentStore {
    private const val PREFS = "com.example.icesafe_eye_verification"
    private const val KEY_ENABLED = "user_enabled"
    private const val KEY_CENTER_X = "center_x"
    private const val KEY_CENTER_Y = "center_y"

    fun saveAndEnable(context: Context, centerX: Float, centerY: Float) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_ENABLED, true)
            .putFloat(KEY_CENTER_X, centerX)
            .putFloat(KEY_CENTER_Y, centerY)
            .apply()
    }

    fun disable(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, false).apply()
    }

    fun startIfPreviouslyEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Either check failing returns false without starting anything, so the return value tells
        // callers whether the service was launched.
        if (!prefs.getBoolean(KEY_ENABLED, false)) return false
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return false
        val intent = Intent(context, EyeAttentionForegroundService::class.java)
            .putExtra(KEY_CENTER_X, prefs.getFloat(KEY_CENTER_X, 0.5f))
            .putExtra(KEY_CENTER_Y, prefs.getFloat(KEY_CENTER_Y, 0.5f))
        ContextCompat.startForegroundService(context, intent)
        return true
    }
}
