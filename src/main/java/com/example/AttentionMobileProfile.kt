/*
 * Groups a user's identity and attention and value totals with their proofs.
 */
package com.example

data class AttentionMobileProfile(
	val displayName: String,
	val email: String,
	val approvedCount: Int,
	val verifiedSeconds: Int,
	val demoValueMicros: Long,
	val pendingCount: Int,
	val proofs: List<AttentionMobileProof>
)
