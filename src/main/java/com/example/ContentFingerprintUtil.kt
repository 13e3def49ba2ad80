/*
 * Builds hex SHA-256 keys so that one post keeps the same key while its counters and timestamps
 * change. calculateStableFingerprint normalises the text, joins it with the container's view id
 * and horizontal bounds, and hashes the result through calculateSha256. Nothing is cached between
 * calls.
 */
package com.example

import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo
import java.security.MessageDigest

object ContentFingerprintUtil {
    
    /**
     * Вычисляет SHA-256 хеш от строки.
     */
    fun calculateSha256(text: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hashBytes = digest.digest(text.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, giving 64 characters.
        return hashBytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Создает стабильный идентификатор поста, который не меняется при обновлении счетчиков реакций (лайков, времени и т.д.).
     * Основывается на:
     * 1. Resource ID контейнера (если есть).
     * 2. Очистка текста: вырезаем все цифры, слова относительного времени, маркеры реакций и рекламы.
     * 3. Координаты контейнера на экране (два параметра - левая и правая границы)
     */
    fun calculateStableFingerprint(text: String, container: AccessibilityNodeInfo): String {
        // 1. Очистка текста от динамических счетчиков и временных меток
        val cleanText = text
            .lowercase()
            // Удаляем все цифры
            .replace(Regex("[0-9]"), "")
            // Удаляем слова времени и реакций
            .replace(Regex("\\b(now|sec|min|hr|h|d|w|m|yr|s|mins|hrs|days|weeks|months|years|ago|likes|comments|shares|reactions|views|спонзорировано|sponsored|ad|ads)\\b"), "")
            // Удаляем пробелы, пунктуацию и спецсимволы
            .replace(Regex("[\\s\\p{Punct}—–_]"), "")
            .trim()

        // 2. Resource Id контейнера
        val resId = try {
            // A null id and a failed lookup yield the same placeholder, so containers without an
            // id share that part of the key.
            container.viewIdResourceName ?: "no_id"
        } catch (e: Exception) {
            "no_id"
        }

        // 3. Координаты на экране
        val bounds = Rect()
        try {
            // If this fails, bounds stay zero and the key part becomes "0_0".
            container.getBoundsInScreen(bounds)
        } catch (e: Exception) {
            // Игнорируем
        }
        // Only left and right are used, so vertical scrolling does not change the key.
        val boundsStr = "${bounds.left}_${bounds.right}"

        // 4. Формируем стабильную строку-ключ
        // Если очищенный текст короткий, берем начало оригинального (вырезая только пробелы и пунктуацию)
        val finalText = if (cleanText.length > 5) {
            cleanText
        } else {
            // The fallback keeps digits and case. For example, "5 likes" cleans to an empty
            // string, so "5likes" is used instead.
            text.take(20).replace(Regex("[\\s\\p{Punct}]"), "")
        }

        val rawKey = "${resId}_${boundsStr}_${finalText}"
        
        // 5. SHA-256 хеш от ключа
        return calculateSha256(rawKey)
    }
}
