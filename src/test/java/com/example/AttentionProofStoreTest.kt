/*
 * Tests AttentionProofStore's signed proofs of watched intervals. A recorded proof is JSON, and
 * its signature is checked here by rebuilding the signed text from a fixed field list. The store
 * rejects challenges outside their window and intervals with nothing displayed. Stored proofs live
 * as a JSON array under one preferences key, capped at 500, and pendingProofs drops those passed
 * to markUploaded.
 */
package com.example

import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class AttentionProofStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun installKeyStore() = AndroidKeyStoreStandIn.install()

    @Test
    fun recordedProofIsSignedWithItsOwnPublicKey() {
        // focusedMs 9_000 over displayedMs 6_000 is accepted, and the stored focus is cut to the
        // 6_000 displayed.
        assertTrue(AttentionProofStore.recordCompletedInterval(context, "offer-1", "fp", focusedMs = 9_000, displayedMs = 6_000))
        val proof = JSONObject(AttentionProofStore.pendingProofs(context).single())
        assertEquals(6_000L, proof.getLong("focused_ms"))
        // The signed text is these fields' values joined with a bar in exactly this order; adding,
        // removing or reordering a signed field in the store must be matched here or verification
        // fails.
        val fields = listOf("proof_version", "proof_id", "session_id", "campaign_id", "ad_reference", "displayed_ms", "focused_ms",
            "attention_rate_bps", "verification_method", "liveness_method", "liveness_confidence", "challenge_nonce",
            "challenge_issued_at_epoch_ms", "challenge_expires_at_epoch_ms", "challenge_source", "play_integrity_status",
            "consent_version", "created_at_epoch_ms", "device_key_id", "public_key_base64")
        // The proof carries its own public key as X.509 bytes in Base64 without line wraps, and
        // the signature is checked against that key.
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(proof.getString("public_key_base64"), Base64.NO_WRAP)))
        val verifier = Signature.getInstance("SHA256withECDSA").apply {
            initVerify(key)
            update(fields.joinToString("|") { proof.get(it).toString() }.toByteArray())
        }
        assertTrue(verifier.verify(Base64.decode(proof.getString("signature_base64"), Base64.NO_WRAP)))
    }

    @Test
    fun challengeWindowFocusCapAndRate() {
        val now = System.currentTimeMillis()
        val expired = AttentionProofChallenge("n1", now - 60_000, now - 1, "test")
        val future = AttentionProofChallenge("n2", now + 60_000, now + 120_000, "test")
        // The expired challenge ended 1 ms ago and the future one opens in 60 s, so both fall
        // outside their window and return false.
        assertFalse(AttentionProofStore.recordCompletedInterval(context, "c", "fp", 1_000, 2_000, challenge = expired))
        assertFalse(AttentionProofStore.recordCompletedInterval(context, "c", "fp", 1_000, 2_000, challenge = future))
        // A displayed time of 0 ms is refused; none of these three calls saves a proof.
        assertFalse(AttentionProofStore.recordCompletedInterval(context, "c", "fp", 1_000, 0))
        assertEquals(0, AttentionProofStore.summary(context).proofCount)
        // 4_500 of 6_000 ms is 0.75, or 7_500 basis points; 9_000 over 6_000 is capped at 10_000;
        // zero displayed gives 0 rather than a division by zero.
        assertEquals(listOf(7_500, 10_000, 0), listOf(
            AttentionProofStore.attentionRateBasisPoints(4_500, 6_000),
            AttentionProofStore.attentionRateBasisPoints(9_000, 6_000),
            AttentionProofStore.attentionRateBasisPoints(1_000, 0)
        ))
    }

    @Test
    fun proofsAreCappedAtFiveHundredAndUploadedOnesLeaveThePendingList() {
        val stored = org.json.JSONArray()
        // 500 old proofs of 1 s each fill the list to its cap.
        for (i in 0 until 500) stored.put(JSONObject().put("proof_id", "old-$i").put("focused_ms", 1_000))
        context.getSharedPreferences("com.example.icesafe_attention_proofs", Context.MODE_PRIVATE).edit()
            .putString("proofs_v1", stored.toString()).commit()
        assertTrue(AttentionProofStore.recordCompletedInterval(context, "c", "fp", 2_000, 2_000))
        val summary = AttentionProofStore.summary(context)
        // The new proof pushes out old-0, leaving 499 one-second proofs plus the new 2 s one: 500
        // proofs and 501 seconds.
        assertEquals(500 to 501L, summary.proofCount to summary.verifiedSeconds)
        val pending = AttentionProofStore.pendingProofs(context)
        // Pending proofs come oldest first, so old-1 now leads.
        assertEquals("old-1", JSONObject(pending.first()).getString("proof_id"))

        AttentionProofStore.markUploaded(context, "old-1")
        assertEquals("old-2", JSONObject(AttentionProofStore.pendingProofs(context).first()).getString("proof_id"))
        // Only old-1 leaves the pending list, leaving 499 of the 500.
        assertEquals(499, AttentionProofStore.pendingProofs(context).size)
    }
}
