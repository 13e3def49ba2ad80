/*
 * Flags a screen's text labels as an unrelated promotion when one is a follow or subscribe action
 * and none mentions mutual friends.
 */
package com.example

internal object FacebookPromotionDetector {
    fun isUnrelatedPromotionAction(texts: List<String>): Boolean {
        // Labels are trimmed and lowercased, so " Follow " matches; action labels must match
        // whole, while friend phrases match anywhere inside a label.
        val normalizedTexts = texts.map { it.trim().lowercase() }
        val hasPromotionAction = normalizedTexts.any { text ->
            text == "follow" ||
                text == "следи" ||
                text == "следам" ||
                text == "subscribe" ||
                text == "subscribe now" ||
                text == "претплати се" ||
                text == "претплати"
        }
        if (!hasPromotionAction) return false

        val hasRelationshipContext = normalizedTexts.any { text ->
            text.contains("mutual friend") ||
                text.contains("mutual friends") ||
                text.contains("заеднички пријател") ||
                text.contains("заеднички пријатели")
        }
        return !hasRelationshipContext
    }
}
