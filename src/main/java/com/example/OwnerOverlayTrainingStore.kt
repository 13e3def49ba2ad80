/*
 * Keeps two capped string sets in one SharedPreferences file: owner-dismissed fingerprints, which
 * isDismissed checks, and timestamped training records. recordOwnerDismissal updates both sets in
 * a single synchronous write.
 */
package com.example

import android.content.Context

object OwnerOverlayTrainingStore {
    private const val PREFERENCES = "com.example.icesafe_preferences"
    private const val DISMISSED_FINGERPRINTS = "owner_dismissed_overlay_fingerprints"
    private const val TRAINING_EXAMPLES = "owner_overlay_training_examples"
    /**
     * When a set goes over its cap, entries are removed from the front of its iteration order
     * until it fits.
     */
    private const val MAX_DISMISSED = 500
    private const val MAX_EXAMPLES = 250

    fun isDismissed(context: Context, fingerprint: String): Boolean {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getStringSet(DISMISSED_FINGERPRINTS, emptySet())
            ?.contains(fingerprint) == true
    }

    /**
     * Locks on the object so that concurrent calls in this process cannot interleave their
     * read-modify-write steps and lose an entry.
     */
    @Synchronized
    fun recordOwnerDismissal(context: Context, fingerprint: String) {
        val prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // Copies the stored set before changing it. Removing and then re-adding moves an existing
        // fingerprint to the end of this copy, so trimming removes other entries first.
        val dismissed = LinkedHashSet(prefs.getStringSet(DISMISSED_FINGERPRINTS, emptySet()).orEmpty())
        dismissed.remove(fingerprint)
        dismissed.add(fingerprint)
        while (dismissed.size > MAX_DISMISSED) dismissed.remove(dismissed.first())

        val examples = LinkedHashSet(prefs.getStringSet(TRAINING_EXAMPLES, emptySet()).orEmpty())
        // Records look like "<millis>|owner_dismiss|<fingerprint>". Because of the timestamp,
        // repeated dismissals of the same fingerprint are normally kept as separate entries.
        examples.add("${System.currentTimeMillis()}|owner_dismiss|$fingerprint")
        while (examples.size > MAX_EXAMPLES) examples.remove(examples.first())

        prefs.edit()
            .putStringSet(DISMISSED_FINGERPRINTS, dismissed)
            .putStringSet(TRAINING_EXAMPLES, examples)
            .commit()
    }
}
