/*
 * Keeps the bearer token of the paired account in a private preferences file. saveToken commits
 * synchronously and reports whether the token was written.
 */
package com.example

import android.content.Context

object AttentionAccountStore {
    private const val PREFS = "com.example.icesafe_account"
    private const val KEY_TOKEN = "device_token"

    fun token(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() }

    fun saveToken(context: Context, token: String): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_TOKEN, token).commit()

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_TOKEN).apply()
    }
}
