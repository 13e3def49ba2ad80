/*
 * Picks one calming message from a fixed list based on a fingerprint string, so the same
 * fingerprint always gets the same message.
 */
package com.example

object MindfulMessageProvider {
    /**
     * The list must stay non-empty, because forFingerprint takes the hash modulo its size.
     */
    private val messages = listOf(
        "Твојот мир заслужува простор.",
        "Застани за миг и избери што го храни твоето внимание.",
        "Не мора секоја порака да стане дел од твојот ден.",
        "Вниманието е енергија — насочи го кон она што ти значи.",
        "Мирниот ум гледа појасно.",
        "Еден свесен здив може да го промени ритамот на денот.",
        "Ти одлучуваш што заслужува место во твојот ум.",
        "Тишината понекогаш е најдобриот одговор.",
        "Чувај го фокусот за луѓето и идеите што те градат.",
        "Не брзај — важните нешта остануваат видливи.",
        "Секој мал избор може да создаде помирен дигитален простор.",
        "Твојот внатрешен мир е поважен од туѓата итност.",
        "Остави го непотребното да помине без да те задржи.",
        "Љубопитноста е посилна кога вниманието е слободно.",
        "Направи простор за нешто што навистина те инспирира.",
        "Смиреноста не е пауза од животот, туку начин да го видиш.",
        "Избери длабочина наместо бескрајно скролање.",
        "Твојот ум не е рекламна површина.",
        "Она што го гледаш влијае на она што го чувствуваш.",
        "Денес подари си повеќе присуство и помалку бучава."
    )

    fun forFingerprint(fingerprint: String): String {
        // Masking with Int.MAX_VALUE clears the sign bit so negative hashes still give a valid
        // index; for example a hash of -7 becomes 2147483641, and modulo 20 gives 1.
        val stableIndex = (fingerprint.hashCode() and Int.MAX_VALUE) % messages.size
        return messages[stableIndex]
    }
}
