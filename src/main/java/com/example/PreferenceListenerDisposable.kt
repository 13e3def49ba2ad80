/*
 * Lets a Compose effect return a preference listener so that disposing the effect unregisters it
 * from those preferences.
 */
package com.example

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

class PreferenceListenerDisposable(
    private val sharedPrefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {
    override fun dispose() {
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
