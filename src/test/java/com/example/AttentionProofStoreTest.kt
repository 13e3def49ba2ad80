package com.example

import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject
import org.junit.Assert.assertEquals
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
        assertTrue(AttentionProofStore.recordCompletedInterval(context, "offer-1", "fp", focusedMs = 9_000, displayedMs = 6_000))
        val proof = JSONObject(AttentionProofStore.pendingProofs(context).single())
        assertEquals(6_000L, proof.getLong("focused_ms"))
        val fields = listOf("proof_version", "proof_id", "session_id", "campaign_id", "ad_reference", "displayed_ms", "focused_ms",
            "attention_rate_bps", "verification_method", "liveness_method", "liveness_confidence", "challenge_nonce",
            "challenge_issued_at_epoch_ms", "challenge_expires_at_epoch_ms", "challenge_source", "play_integrity_status",
            "consent_version", "created_at_epoch_ms", "device_key_id", "public_key_base64")
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(proof.getString("public_key_base64"), Base64.NO_WRAP)))
        val verifier = Signature.getInstance("SHA256withECDSA").apply {
            initVerify(key)
            update(fields.joinToString("|") { proof.get(it).toString() }.toByteArray())
        }
        assertTrue(verifier.verify(Base64.decode(proof.getString("signature_base64"), Base64.NO_WRAP)))
    }
}
