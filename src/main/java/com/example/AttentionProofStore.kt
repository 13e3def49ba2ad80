/*
 * Creates, signs and keeps attention proofs in private SharedPreferences, and tracks which ones
 * have been uploaded. recordCompletedInterval checks the interval and the challenge window. It
 * builds a JSON payload that carries a hardware-backed EC public key and a salted ad hash, signs a
 * fixed-order rendering of its fields, appends the proof to a capped list and requests account
 * sync. summary, pendingProofs and markUploaded read that same stored list and a separate set of
 * uploaded proof ids. recordCompletedInterval and markUploaded are synchronized on the object, so
 * their read-modify-write cycles don't interleave with each other.
 */
package com.example

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object AttentionProofStore {
    private const val PREFS = "com.example.icesafe_attention_proofs"
    private const val KEY_PROOFS = "proofs_v1"
    private const val KEY_INSTALL_SALT = "install_salt"
    private const val KEY_UPLOADED_PROOFS = "uploaded_proof_ids_v1"
    private const val SIGNING_ALIAS = "icesafe_attention_proof_demo_v1"
    /**
     * Cap on stored proofs; once it is exceeded, the oldest entries are dropped on the next
     * successful record.
     */
    private const val MAX_LOCAL_PROOFS = 500

    /**
     * Aggregate over stored proofs: the count, total focused time in whole seconds, and the newest
     * creation time, or null when no proof has a positive timestamp.
     */
    data class Summary(
        val proofCount: Int,
        val verifiedSeconds: Long,
        val latestTimestamp: Long?
    )

    /**
     * Returns false and stores nothing when the inputs are invalid, when the challenge window
     * doesn't contain the current time, or when key access or signing fails. It returns true only
     * after the proof is saved and sync is requested.
     */
    @Synchronized
    fun recordCompletedInterval(
        context: Context,
        campaignId: String,
        adFingerprint: String,
        focusedMs: Long,
        displayedMs: Long,
        consentVersion: String = "eye-demo-v1",
        livenessMethod: String = "not_available",
        livenessConfidence: String = "low",
        challenge: AttentionProofChallenge = AttentionProofChallenge.localDemo(),
        integrityStatus: String = "not_configured_demo"
    ): Boolean {
        if (displayedMs <= 0L || focusedMs < 0L) return false
        val now = System.currentTimeMillis()
        /**
         * Rejects challenges that have already expired or are issued later than this device's
         * clock; both window bounds are inclusive.
         */
        if (now > challenge.expiresAtEpochMs || now < challenge.issuedAtEpochMs) return false

        /**
         * Focused time is capped at displayed time, so 9000 ms focused over 6000 ms displayed is
         * stored as 6000.
         */
        val safeFocusedMs = focusedMs.coerceAtMost(displayedMs)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val publicKey = signingPublicKey() ?: return false
        val publicKeyBase64 = Base64.encodeToString(publicKey, Base64.NO_WRAP)
        /**
         * The key id is the Base64 SHA-256 of the encoded public key, so it stays the same across
         * proofs for as long as the key exists.
         */
        val deviceKeyId = sha256Base64(publicKey)
        // The ad is referenced only through a salted hash, never its raw fingerprint.
        val adReference = sha256Base64("${installSalt(prefs)}:$adFingerprint".toByteArray(Charsets.UTF_8))

        /**
         * The proof and session ids are freshly random on each call; proof_id is what the uploaded
         * set later tracks.
         */
        val payload = JSONObject()
            .put("proof_version", 2)
            .put("proof_id", UUID.randomUUID().toString())
            .put("session_id", UUID.randomUUID().toString())
            .put("campaign_id", campaignId)
            .put("ad_reference", adReference)
            .put("displayed_ms", displayedMs)
            .put("focused_ms", safeFocusedMs)
            .put("attention_rate_bps", attentionRateBasisPoints(safeFocusedMs, displayedMs))
            .put("verification_method", "on_device_gaze_aggregate")
            .put("liveness_method", livenessMethod)
            .put("liveness_confidence", livenessConfidence)
            .put("challenge_nonce", challenge.nonce)
            .put("challenge_issued_at_epoch_ms", challenge.issuedAtEpochMs)
            .put("challenge_expires_at_epoch_ms", challenge.expiresAtEpochMs)
            .put("challenge_source", challenge.source)
            .put("play_integrity_status", integrityStatus)
            .put("consent_version", consentVersion)
            .put("created_at_epoch_ms", now)
            .put("device_key_id", deviceKeyId)
            .put("public_key_base64", publicKeyBase64)

        /**
         * The signature covers this canonical string, which is built before the signature fields
         * are added. A verifier must rebuild it from the same twenty fields in the same order.
         */
        val signingPayload = canonicalPayload(payload).toByteArray(Charsets.UTF_8)
        val signature = sign(signingPayload) ?: return false
        payload.put("signature_algorithm", "SHA256withECDSA")
        payload.put("signature_base64", Base64.encodeToString(signature, Base64.NO_WRAP))

        /**
         * Stored JSON that is missing or unreadable counts as an empty list, so a corrupt list is
         * replaced instead of causing a failure.
         */
        val proofs = readArray(prefs.getString(KEY_PROOFS, null))
        proofs.put(payload)

        // Keep only the most recent MAX_LOCAL_PROOFS entries.
        val trimmed = JSONArray()
        /**
         * With 501 entries, start is 1 and index 0, the oldest entry, is dropped.
         */
        val start = (proofs.length() - MAX_LOCAL_PROOFS).coerceAtLeast(0)
        for (index in start until proofs.length()) {
            trimmed.put(proofs.getJSONObject(index))
        }

        /**
         * apply updates the in-memory preferences at once and writes to disk asynchronously.
         */
        prefs.edit().putString(KEY_PROOFS, trimmed.toString()).apply()
        AttentionAccountSync.request(context)
        return true
    }

    /**
     * proofCount is the raw array length, so it also counts entries skipped below for not being
     * objects. Seconds are truncated: a 1999 ms total gives 1.
     */
    fun summary(context: Context): Summary {
        val proofs = readArray(
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PROOFS, null)
        )
        var focusedMs = 0L
        var latestTimestamp: Long? = null
        for (index in 0 until proofs.length()) {
            val proof = proofs.optJSONObject(index) ?: continue
            focusedMs += proof.optLong("focused_ms", 0L)
            val createdAt = proof.optLong("created_at_epoch_ms", 0L)
            // Entries whose timestamp is missing or not positive are ignored when finding the
            // latest one.
            if (createdAt > 0L && (latestTimestamp == null || createdAt > latestTimestamp)) {
                latestTimestamp = createdAt
            }
        }
        return Summary(
            proofCount = proofs.length(),
            verifiedSeconds = focusedMs / 1000L,
            latestTimestamp = latestTimestamp
        )
    }

    /**
     * Removes every key in this preference file: proofs, uploaded ids and the install salt. Later
     * ad references therefore use a new salt.
     */
    fun clear(context: Context) {
        context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }

    /**
     * Returns each stored proof whose proof_id isn't in the uploaded set as serialized JSON,
     * oldest first.
     */
    fun pendingProofs(context: Context): List<String> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val uploaded = prefs.getStringSet(KEY_UPLOADED_PROOFS, emptySet()) ?: emptySet()
        val proofs = readArray(prefs.getString(KEY_PROOFS, null))
        val pending = mutableListOf<String>()
        for (i in 0 until proofs.length()) {
            val p = proofs.optJSONObject(i) ?: continue
            if (!uploaded.contains(p.optString("proof_id"))) {
                pending.add(p.toString())
            }
        }
        return pending
    }

    @Synchronized
    fun markUploaded(context: Context, proofId: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The stored set is copied before adding, because SharedPreferences expects the set it
        // returned to stay unmodified.
        val uploaded = (prefs.getStringSet(KEY_UPLOADED_PROOFS, emptySet()) ?: emptySet()).toMutableSet()
        uploaded.add(proofId)
        prefs.edit().putStringSet(KEY_UPLOADED_PROOFS, uploaded).apply()
    }

    /**
     * The result is in basis points, where 10000 means fully focused. For example, 4500 ms over
     * 6000 ms gives 45000000 / 6000 = 7500. Returns 0 for a non-positive display time.
     */
    internal fun attentionRateBasisPoints(focusedMs: Long, displayedMs: Long): Int {
        if (displayedMs <= 0L) return 0
        return ((focusedMs.coerceIn(0L, displayedMs) * 10_000L) / displayedMs).toInt()
    }

    // Fixed-order, pipe-separated form of the payload fields that gets signed.
    private fun canonicalPayload(value: JSONObject): String = listOf(
        value.getInt("proof_version").toString(),
        value.getString("proof_id"),
        value.getString("session_id"),
        value.getString("campaign_id"),
        value.getString("ad_reference"),
        value.getLong("displayed_ms").toString(),
        value.getLong("focused_ms").toString(),
        value.getInt("attention_rate_bps").toString(),
        value.getString("verification_method"),
        value.getString("liveness_method"),
        value.getString("liveness_confidence"),
        value.getString("challenge_nonce"),
        value.getLong("challenge_issued_at_epoch_ms").toString(),
        value.getLong("challenge_expires_at_epoch_ms").toString(),
        value.getString("challenge_source"),
        value.getString("play_integrity_status"),
        value.getString("consent_version"),
        value.getLong("created_at_epoch_ms").toString(),
        value.getString("device_key_id"),
        value.getString("public_key_base64")
    ).joinToString("|")

    /**
     * The salt is generated once per preference file and saved with commit, so it is on disk
     * before any hash uses it. The same salt always maps the same fingerprint to the same
     * ad_reference.
     */
    private fun installSalt(prefs: android.content.SharedPreferences): String {
        prefs.getString(KEY_INSTALL_SALT, null)?.let { return it }
        val salt = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_INSTALL_SALT, salt).commit()
        return salt
    }

    /**
     * On first use this creates a P-256 signing key under the alias, then returns the
     * X.509-encoded public key from the key's certificate. Any keystore failure yields null.
     */
    private fun signingPublicKey(): ByteArray? = runCatching {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (!keyStore.containsAlias(SIGNING_ALIAS)) {
            val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
            generator.initialize(
                KeyGenParameterSpec.Builder(
                    SIGNING_ALIAS,
                    KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
                )
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build()
            )
            generator.generateKeyPair()
        }
        keyStore.getCertificate(SIGNING_ALIAS).publicKey.encoded
    }.getOrNull()

    private fun sign(payload: ByteArray): ByteArray? = runCatching {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // This expects signingPublicKey to have already created the key; if the alias is absent,
        // the cast throws and sign returns null.
        val privateKey = keyStore.getKey(SIGNING_ALIAS, null) as PrivateKey
        Signature.getInstance("SHA256withECDSA").apply {
            initSign(privateKey)
            update(payload)
        }.sign()
    }.getOrNull()

    private fun sha256Base64(value: ByteArray): String =
        Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(value), Base64.NO_WRAP)

    /**
     * Null, blank or malformed input all yield an empty array.
     */
    private fun readArray(raw: String?): JSONArray = runCatching {
        if (raw.isNullOrBlank()) JSONArray() else JSONArray(raw)
    }.getOrElse { JSONArray() }
}
