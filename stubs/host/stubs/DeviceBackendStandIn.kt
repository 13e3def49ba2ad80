/*
 * Stand-in for the ICE SAFE device backend (https://device-backend.example), which cannot be
 * reached here: a small HTTP server on 127.0.0.1 doing the real work of the five endpoints that
 * AttentionAccountApi calls, from its own state. A valid pairing code, given at start, claims a
 * new bearer token; offers come from device-backend-offers.json beside this folder; uploaded
 * proofs are checked against their SHA256withECDSA signature over AttentionProofStore's twenty
 * canonical fields, refused when their challenge nonce was used before, and complete an accepted
 * offer. A proof is approved when at least 80 % of its display time was focused. The host side
 * (tests, the start runner) starts it on the port of the icesafe.backend.url system property, the
 * setting AttentionAccountApi reads its base URL from.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class DeviceBackendStandIn(
    private val pairingCode: String,
    private val displayName: String,
    private val email: String,
    offersFile: File = File("stubs/host/device-backend-offers.json"),
) : AutoCloseable {
    private val offers = JSONArray(offersFile.readText())
    private val tokens = mutableSetOf<String>()
    /** Offer id to its acceptance status for this account: ACCEPTED, then COMPLETED. */
    private val acceptance = mutableMapOf<String, String>()
    private val proofs = mutableListOf<JSONObject>()
    private val usedNonces = mutableSetOf<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", URI(System.getProperty("icesafe.backend.url")).port), 0).apply {
        createContext("/api/device/") { exchange -> synchronized(this@DeviceBackendStandIn) { handle(exchange) } }
        start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        if (method == "POST" && path == "/api/device/claim") return claim(exchange, body)
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (token == null || token !in tokens) return reply(exchange, 401, JSONObject().put("error", "Непознат уред."))
        val accept = Regex("/api/device/offers/([^/]+)/accept").matchEntire(path)
        when {
            method == "GET" && path == "/api/device/profile" -> reply(exchange, 200, profile())
            method == "GET" && path == "/api/device/offers" -> reply(exchange, 200, JSONObject().put("offers", offersWithStatus()))
            method == "POST" && accept != null -> acceptOffer(exchange, accept.groupValues[1])
            method == "POST" && path == "/api/device/proofs" -> uploadProof(exchange, body)
            else -> reply(exchange, 404, JSONObject().put("error", "Непозната патека."))
        }
    }

    private fun claim(exchange: HttpExchange, body: String) {
        val code = runCatching { JSONObject(body).getString("code") }.getOrNull()
        if (code != pairingCode) return reply(exchange, 400, JSONObject().put("error", "Кодот за поврзување не е валиден."))
        val token = UUID.randomUUID().toString()
        tokens += token
        reply(exchange, 200, JSONObject().put("token", token))
    }

    private fun profile(): JSONObject {
        val approved = proofs.filter { approved(it) }
        val stats = JSONObject()
            .put("approvedCount", approved.size)
            .put("verifiedSeconds", approved.sumOf { it.getLong("focused_ms") / 1000 })
            .put("demoValueMicros", approved.sumOf { offer(it.getString("campaign_id"))?.optLong("userValueMicros") ?: 0L })
            .put("pendingCount", proofs.size - approved.size)
        val list = JSONArray()
        proofs.forEach {
            list.put(
                JSONObject()
                    .put("proof_id", it.getString("proof_id"))
                    .put("campaign_id", it.getString("campaign_id"))
                    .put("verified_seconds", it.getLong("focused_ms") / 1000)
                    .put("review_status", if (approved(it)) "APPROVED" else "PENDING_REVIEW")
            )
        }
        return JSONObject()
            .put("user", JSONObject().put("displayName", displayName).put("email", email))
            .put("stats", stats)
            .put("proofs", list)
    }

    private fun offersWithStatus(): JSONArray {
        val list = JSONArray()
        for (i in 0 until offers.length()) {
            val offer = JSONObject(offers.getJSONObject(i).toString())
            list.put(offer.put("acceptanceStatus", acceptance[offer.getString("id")] ?: ""))
        }
        return list
    }

    private fun acceptOffer(exchange: HttpExchange, id: String) {
        if (offer(id) == null) return reply(exchange, 404, JSONObject().put("error", "Понудата не постои."))
        val status = acceptance.getOrPut(id) { "ACCEPTED" }
        reply(exchange, 200, JSONObject().put("acceptanceStatus", status))
    }

    private fun uploadProof(exchange: HttpExchange, body: String) {
        val proof = runCatching { JSONObject(body) }.getOrNull()
            ?: return reply(exchange, 400, JSONObject().put("error", "Доказот не е читлив."))
        if (!signatureValid(proof)) return reply(exchange, 400, JSONObject().put("error", "Потписот не е валиден."))
        val nonce = proof.getString("challenge_nonce")
        if (!usedNonces.add(nonce)) return reply(exchange, 409, JSONObject().put("error", "Challenge nonce $nonce is already used."))
        proofs += proof
        val campaign = proof.getString("campaign_id")
        if (acceptance[campaign] == "ACCEPTED") acceptance[campaign] = "COMPLETED"
        reply(exchange, 201, JSONObject().put("proof_id", proof.getString("proof_id")))
    }

    private fun signatureValid(proof: JSONObject): Boolean = runCatching {
        val canonical = CANONICAL_FIELDS.joinToString("|") { proof.get(it).toString() }
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(proof.getString("public_key_base64"))))
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(key)
            update(canonical.toByteArray(Charsets.UTF_8))
            verify(Base64.getDecoder().decode(proof.getString("signature_base64")))
        }
    }.getOrDefault(false)

    private fun approved(proof: JSONObject): Boolean = proof.getLong("focused_ms") * 10 >= proof.getLong("displayed_ms") * 8

    private fun offer(id: String): JSONObject? = (0 until offers.length()).map { offers.getJSONObject(it) }.firstOrNull { it.getString("id") == id }

    private fun reply(exchange: HttpExchange, status: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** The signed fields, in the order AttentionProofStore joins them. */
        val CANONICAL_FIELDS = listOf(
            "proof_version", "proof_id", "session_id", "campaign_id", "ad_reference", "displayed_ms", "focused_ms",
            "attention_rate_bps", "verification_method", "liveness_method", "liveness_confidence", "challenge_nonce",
            "challenge_issued_at_epoch_ms", "challenge_expires_at_epoch_ms", "challenge_source", "play_integrity_status",
            "consent_version", "created_at_epoch_ms", "device_key_id", "public_key_base64"
        )
    }
}
