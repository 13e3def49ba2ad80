/*
 * Talks to the device backend over HTTP to pair a phone with an account, read its profile and
 * offers, accept offers and upload pending proofs. Each public call switches to the IO dispatcher,
 * reads the bearer token held by AttentionAccountStore and runs a blocking OkHttp request on the
 * shared client, turning any thrown exception into an Error result instead of letting it escape.
 * claim has to run first, because it stores the token every other call needs. A 401 from the
 * profile, offers or accept calls clears that token. Response bodies pass through asJson and the
 * private parsers, which fill missing fields with defaults rather than failing.
 */
package com.example

import android.content.Context
import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

object AttentionAccountApi {
    /**
     * Every endpoint path below is appended to this base. The system property icesafe.backend.url,
     * read once, points it at another backend, such as the stand-in on this machine.
     */
    private val BASE_URL = System.getProperty("icesafe.backend.url", "https://device-backend.example")
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    /**
     * One client serves every call, so connections are reused, and the timeouts bound how long a
     * blocked IO thread can wait.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(25, TimeUnit.SECONDS)
        .build()

    /**
     * The success value is the profile, not the token, because a stored token is used at once to
     * load the profile.
     */
    suspend fun claim(context: Context, code: String): AttentionApiResult<AttentionMobileProfile> =
        withContext(Dispatchers.IO) {
            val payload = JSONObject()
                .put("code", code.filter { it.isDigit() })
                .put("deviceLabel", deviceLabel())
            val request = Request.Builder()
                .url("$BASE_URL/api/device/claim")
                .post(payload.toString().toRequestBody(jsonType))
                .build()
            runCatching {
                client.newCall(request).execute().use { response ->
                    val json = asJson(response.body?.string().orEmpty())
                    if (!response.isSuccessful) {
                        return@use AttentionApiResult.Error(json?.optString("error").orEmpty().ifBlank { "Поврзувањето не успеа." })
                    }
                    val token = json?.optString("token").orEmpty()
                    // A missing token is treated the same as a failed save, so
                    // fetchProfileBlocking only runs once the token is stored.
                    if (token.isBlank() || !AttentionAccountStore.saveToken(context, token)) {
                        return@use AttentionApiResult.Error("Безбедниот токен не можеше да се зачува.")
                    }
                    // The token already in hand is passed straight through instead of being read
                    // back from the store.
                    fetchProfileBlocking(context, token)
                }
            }.getOrElse {
                // Network and other exceptions end up here as a generic connection error, without
                // the unauthorized flag.
                AttentionApiResult.Error("Нема врска со ICE SAFE серверот.")
            }
        }

    suspend fun fetchProfile(context: Context): AttentionApiResult<AttentionMobileProfile> =
        withContext(Dispatchers.IO) {
            // With no stored token, either because the phone was never paired or because a 401
            // cleared it, the call fails with unauthorized set and sends no request.
            val token = AttentionAccountStore.token(context)
                ?: return@withContext AttentionApiResult.Error("Телефонот не е поврзан.", unauthorized = true)
            fetchProfileBlocking(context, token)
        }

    suspend fun fetchOffers(context: Context): AttentionApiResult<List<DemoAttentionOffer>> =
        withContext(Dispatchers.IO) {
            val token = AttentionAccountStore.token(context)
                ?: return@withContext AttentionApiResult.Error("Телефонот не е поврзан.", unauthorized = true)
            val request = Request.Builder()
                .url("$BASE_URL/api/device/offers")
                .header("Authorization", "Bearer $token")
                .get()
                .build()
            runCatching {
                client.newCall(request).execute().use { response ->
                    val json = asJson(response.body?.string().orEmpty())
                    if (!response.isSuccessful) {
                        // Clearing on 401 makes later calls stop at the token check until claim
                        // runs again.
                        if (response.code == 401) AttentionAccountStore.clear(context)
                        return@use AttentionApiResult.Error(
                            json?.optString("error").orEmpty().ifBlank { "Понудите не се достапни." },
                            unauthorized = response.code == 401,
                        )
                    }
                    // A missing "offers" key is treated as an empty list, and that list is still
                    // passed to the marketplace store.
                    val array = json?.optJSONArray("offers") ?: JSONArray()
                    val offers = parseOffers(array)
                    AttentionMarketplaceDemoStore.saveRemoteOffers(context, offers)
                    AttentionApiResult.Success(offers)
                }
            }.getOrElse {
                AttentionApiResult.Error("Нема врска со ICE SAFE серверот.")
            }
        }

    suspend fun acceptOffer(context: Context, offerId: String): AttentionApiResult<String> =
        withContext(Dispatchers.IO) {
            val token = AttentionAccountStore.token(context)
                ?: return@withContext AttentionApiResult.Error("Телефонот не е поврзан.", unauthorized = true)
            val request = Request.Builder()
                .url("$BASE_URL/api/device/offers/$offerId/accept")
                .header("Authorization", "Bearer $token")
                .post("{}".toRequestBody(jsonType))
                .build()
            runCatching {
                client.newCall(request).execute().use { response ->
                    val json = asJson(response.body?.string().orEmpty())
                    if (!response.isSuccessful) {
                        if (response.code == 401) AttentionAccountStore.clear(context)
                        return@use AttentionApiResult.Error(
                            json?.optString("error").orEmpty().ifBlank { "Понудата не можеше да се прифати." },
                            unauthorized = response.code == 401,
                        )
                    }
                    // Success carries whatever acceptanceStatus the server sent, or an empty
                    // string when it is absent or the body is empty.
                    AttentionApiResult.Success(json?.optString("acceptanceStatus").orEmpty())
                }
            }.getOrElse {
                AttentionApiResult.Error("Нема врска со ICE SAFE серверот.")
            }
        }

    /**
     * Returns how many proofs were accepted in this pass, or 0 when there is no token.
     */
    suspend fun syncPending(context: Context): Int = withContext(Dispatchers.IO) {
        val token = AttentionAccountStore.token(context) ?: return@withContext 0
        var synced = 0
        AttentionProofStore.pendingProofs(context).forEach { proof ->
            val proofId = runCatching { JSONObject(proof).getString("proof_id") }.getOrNull() ?: return@forEach
            val request = Request.Builder()
                .url("$BASE_URL/api/device/proofs")
                .header("Authorization", "Bearer $token")
                .post(proof.toRequestBody(jsonType))
                .build()
            // A 409 about a reused nonce or proof means the server already holds this proof.
            val uploaded = runCatching {
                client.newCall(request).execute().use { response ->
                    response.code == 201 || (response.code == 409 && asJson(response.body?.string().orEmpty())?.optString("error").orEmpty().let {
                        it.contains("nonce", ignoreCase = true) || it.contains("доказ", ignoreCase = true) && it.contains("употребен", ignoreCase = true)
                    })
                }
            }.getOrDefault(false)
            if (uploaded) {
                // A proof is marked only after the server confirms it, so any proof that failed is
                // retried on the next call.
                AttentionProofStore.markUploaded(context, proofId)
                synced += 1
            }
        }
        synced
    }

    /**
     * This blocks the calling thread, so it is only called from inside the IO contexts of claim
     * and fetchProfile.
     */
    private fun fetchProfileBlocking(context: Context, token: String): AttentionApiResult<AttentionMobileProfile> {
        val request = Request.Builder()
            .url("$BASE_URL/api/device/profile")
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        return runCatching {
            client.newCall(request).execute().use { response ->
                val json = asJson(response.body?.string().orEmpty())
                if (!response.isSuccessful) {
                    if (response.code == 401) AttentionAccountStore.clear(context)
                    return@use AttentionApiResult.Error(
                        json?.optString("error").orEmpty().ifBlank { "Профилот не е достапен." },
                        unauthorized = response.code == 401,
                    )
                }
                // An empty success body becomes an empty object, which gives a profile of blank
                // strings and zeros.
                AttentionApiResult.Success(parseProfile(json ?: JSONObject()))
            }
        }.getOrElse {
            AttentionApiResult.Error("Нема врска со ICE SAFE серверот.")
        }
    }

    private fun parseProfile(json: JSONObject): AttentionMobileProfile {
        // Missing sections become empty objects, so each field reads as "" or 0 instead of
        // throwing.
        val user = json.optJSONObject("user") ?: JSONObject()
        val stats = json.optJSONObject("stats") ?: JSONObject()
        val proofsJson = json.optJSONArray("proofs")
        val proofs = buildList {
            // A missing proofs array gives zero iterations, and entries that are not objects are
            // skipped.
            for (i in 0 until (proofsJson?.length() ?: 0)) {
                val proof = proofsJson?.optJSONObject(i) ?: continue
                add(
                    AttentionMobileProof(
                        proofId = proof.optString("proof_id"),
                        campaignId = proof.optString("campaign_id"),
                        verifiedSeconds = proof.optInt("verified_seconds"),
                        reviewStatus = proof.optString("review_status"),
                    ),
                )
            }
        }
        return AttentionMobileProfile(
            displayName = user.optString("displayName"),
            email = user.optString("email"),
            approvedCount = stats.optInt("approvedCount"),
            verifiedSeconds = stats.optInt("verifiedSeconds"),
            demoValueMicros = stats.optLong("demoValueMicros"),
            pendingCount = stats.optInt("pendingCount"),
            proofs = proofs,
        )
    }

    private fun parseOffers(payload: JSONArray): List<DemoAttentionOffer> = buildList {
        for (i in 0 until payload.length()) {
            val offer = payload.optJSONObject(i) ?: continue
            add(
                DemoAttentionOffer(
                    id = offer.optString("id"),
                    platform = offer.optString("advertiserName"),
                    placement = offer.optString("headline").ifBlank { offer.optString("description") },
                    durationSeconds = offer.optInt("durationSeconds", 15),
                    advertiserPriceMicros = offer.optLong("advertiserCostMicros", 100_000),
                    userValueMicros = offer.optLong("userValueMicros", 62_500),
                    creativeFormat = when (offer.optString("creativeFormat")) {
                        "REEL_IMAGE" -> DemoCreativeFormat.REEL_IMAGE
                        "REEL_VIDEO" -> DemoCreativeFormat.REEL_VIDEO
                        else -> DemoCreativeFormat.FEED_IMAGE
                    },
                    creativeDrawableRes = when (offer.optString("creativeAsset")) {
                        "RENOIR" -> R.drawable.art_renoir_by_the_seashore
                        "HOMER" -> R.drawable.art_homer_gulf_stream
                        else -> R.drawable.art_hokusai_great_wave
                    },
                    serverManaged = true,
                    acceptedRemotely = offer.optString("acceptanceStatus").isNotBlank(),
                    completed = offer.optString("acceptanceStatus") == "COMPLETED",
                ),
            )
        }
    }

    /**
     * If both build fields are blank, the joined " " trims to empty and the fixed label is used.
     * Otherwise the label is capped at 80 characters.
     */
    private fun deviceLabel(): String =
        "${Build.MANUFACTURER} ${Build.MODEL}".trim().take(80).ifBlank { "Android телефон" }

    /**
     * A blank text gives an empty object, so an empty success body is read as having no fields.
     * Text that fails to parse gives null.
     */
    private fun asJson(text: String): JSONObject? = runCatching { if (text.isBlank()) JSONObject() else JSONObject(text) }.getOrNull()
}
