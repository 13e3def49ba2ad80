/*
 * Stores an opt-in registration and the user's chosen interests and platforms in a private
 * shared-preferences file that the gallery settings also use. register writes a flag, a timestamp,
 * the consent version and both sets together. updateSelections replaces only the two sets, and
 * unregister removes all five keys. Writes use apply, so later reads see the new values at once
 * while the disk write finishes in the background.
 */
package com.example

import android.content.Context

internal class FutureAgentRegistrationStore(context: Context) {
    private val preferences = context.getSharedPreferences("com.example.icesafe_preferences", Context.MODE_PRIVATE)

    /**
     * False until register runs, and false again after unregister.
     */
    val isRegistered: Boolean
        get() = preferences.getBoolean(KEY_REGISTERED, false)

    /**
     * Copies the stored set so callers never hold the preferences' own instance; returns an empty
     * set when nothing was saved.
     */
    fun selectedInterests(): Set<String> =
        preferences.getStringSet(KEY_INTERESTS, emptySet())?.toSet().orEmpty()

    fun selectedPlatforms(): Set<String> =
        preferences.getStringSet(KEY_PLATFORMS, emptySet())?.toSet().orEmpty()

    fun register(interests: Set<String>, platforms: Set<String>) {
        preferences.edit()
            .putBoolean(KEY_REGISTERED, true)
            .putLong(KEY_REGISTERED_AT, System.currentTimeMillis())
            .putInt(KEY_CONSENT_VERSION, CONSENT_VERSION)
            .putStringSet(KEY_INTERESTS, interests)
            .putStringSet(KEY_PLATFORMS, platforms)
            .apply()
    }

    /**
     * Leaves the flag, timestamp and consent version untouched, so calling this alone never
     * registers anyone.
     */
    fun updateSelections(interests: Set<String>, platforms: Set<String>) {
        preferences.edit()
            .putStringSet(KEY_INTERESTS, interests)
            .putStringSet(KEY_PLATFORMS, platforms)
            .apply()
    }

    fun unregister() {
        preferences.edit()
            .remove(KEY_REGISTERED)
            .remove(KEY_REGISTERED_AT)
            .remove(KEY_CONSENT_VERSION)
            .remove(KEY_INTERESTS)
            .remove(KEY_PLATFORMS)
            .apply()
    }

    companion object {
        private const val CONSENT_VERSION = 1
        private const val KEY_REGISTERED = "future_agent_registered"
        private const val KEY_REGISTERED_AT = "future_agent_registered_at"
        private const val KEY_CONSENT_VERSION = "future_agent_consent_version"
        private const val KEY_INTERESTS = "future_agent_interests"
        private const val KEY_PLATFORMS = "future_agent_platforms"
    }
}
