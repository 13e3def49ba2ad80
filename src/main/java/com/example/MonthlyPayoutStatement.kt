/*
 * Records one period's payout statement with its preparation state and attention results.
 */
package com.example

data class MonthlyPayoutStatement(
    val period: String,
    val prepared: Boolean,
    val preparedAt: Long,
    val results: MonetizationAttentionResults
)
