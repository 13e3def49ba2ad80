/*
 * Immutable record pairing an identified, named and categorized rule with a minute limit.
 */
package com.example

data class AttentionPlatformRule(
    val id: String,
    val name: String,
    val limitMinutes: Int,
    val category: String
)
