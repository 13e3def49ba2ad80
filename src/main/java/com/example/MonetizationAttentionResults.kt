/*
 * Holds totals of offers, verified ads and attention seconds, plus budget, user-value and
 * cost-pool amounts in micros.
 */
package com.example

data class MonetizationAttentionResults(
    val acceptedOffers: Int,
    val verifiedAds: Int,
    val verifiedAttentionSeconds: Int,
    val advertiserBudgetMicros: Long,
    val userValueMicros: Long,
    val marketplaceCostPoolMicros: Long
)
