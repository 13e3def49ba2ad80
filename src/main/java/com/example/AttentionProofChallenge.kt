/*
 * Holds a nonce and the time window a proof must fall within; the companion builds a locally
 * generated challenge for demo use.
 */
package com.example

import java.util.UUID

data class AttentionProofChallenge(
    val nonce: String,
    val issuedAtEpochMs: Long,
    val expiresAtEpochMs: Long,
    val source: String
) {
    companion object {
        fun localDemo(now: Long = System.currentTimeMillis()): AttentionProofChallenge = AttentionProofChallenge(
            nonce = UUID.randomUUID().toString(),
            issuedAtEpochMs = now,
            expiresAtEpochMs = now + 5 * 60 * 1000,
            source = "local_demo_not_server_verified"
        )
    }
}
