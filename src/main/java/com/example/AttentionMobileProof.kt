/*
 * One attention proof with its campaign, verified seconds and textual review status.
 */
package com.example

data class AttentionMobileProof(
	val proofId: String,
	val campaignId: String,
	val verifiedSeconds: Int,
	val reviewStatus: String
)
