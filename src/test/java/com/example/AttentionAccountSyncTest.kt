/*
 * Runs the device account flow end to end under Robolectric against a local backend started with a
 * known pairing code and profile. Before pairing, every account call is unauthorized. A wrong code
 * is rejected, while a code typed with dashes pairs the device. After pairing, the backend's
 * offers are listed ahead of the local ones. Proof sync uploads each recorded interval exactly
 * once, even when the server already holds one of them. A backend that no longer knows the token
 * clears it on the device.
 */
package com.example

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AndroidKeyStoreStandIn
import stubs.DeviceBackendStandIn

@RunWith(RobolectricTestRunner::class)
class AttentionAccountSyncTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private var backend = DeviceBackendStandIn("246810", "Ана Демо", "ana@example.com")

    @Before
    fun installKeyStore() = AndroidKeyStoreStandIn.install()

    @After
    fun stopBackend() = backend.close()

    @Test
    fun pairingLoadsProfileAndOffersAndSyncUploadsEachProofOnce() = runBlocking {
        assertTrue((AttentionAccountApi.fetchProfile(context) as AttentionApiResult.Error).unauthorized)
        // There are two intervals with the same 15 s display: one fully focused, one focused for 5
        // s. Only the first ends up approved, which gives 15 verified seconds and 62_500 micros of
        // value.
        AttentionProofStore.recordCompletedInterval(context, "srv_bookshop_01", "fp-a", focusedMs = 15_000, displayedMs = 15_000)
        AttentionProofStore.recordCompletedInterval(context, "meta_facebook_01", "fp-b", focusedMs = 5_000, displayedMs = 15_000)

        assertEquals(AttentionApiResult.Error("Кодот за поврзување не е валиден."), AttentionAccountApi.claim(context, "111111"))
        // The backend was created with "246810", so this success shows that the dashes in the
        // typed code are ignored.
        val profile = (AttentionAccountApi.claim(context, "24-68-10") as AttentionApiResult.Success).value
        assertEquals("Ана Демо" to "ana@example.com", profile.displayName to profile.email)

        val offers = (AttentionAccountApi.fetchOffers(context) as AttentionApiResult.Success).value
        assertEquals(listOf("srv_bookshop_01", "srv_sailing_01"), offers.map { it.id })
        val listed = AttentionMarketplaceDemoStore.offers(context)
        // The two backend offers come first, in server order, followed by the local catalogue
        // starting with meta_facebook_01.
        assertEquals(listOf("srv_bookshop_01", "srv_sailing_01", "meta_facebook_01"), listed.take(3).map { it.id })
        assertEquals("Едриличарски клуб · demo" to "Вертикално видео за летната школа", listed[1].platform to listed[1].placement)
        assertEquals(AttentionApiResult.Success("ACCEPTED"), AttentionAccountApi.acceptOffer(context, "srv_bookshop_01"))
        assertEquals(AttentionApiResult.Error("Понудата не постои."), AttentionAccountApi.acceptOffer(context, "nope"))

        // The second proof reached the server once already, but its answer was lost.
        val second = AttentionProofStore.pendingProofs(context)[1]
        // This sends the second pending proof directly with the stored bearer token, so the server
        // already holds it before syncPending runs.
        val upload = Request.Builder().url(System.getProperty("icesafe.backend.url") + "/api/device/proofs")
            .header("Authorization", "Bearer ${AttentionAccountStore.token(context)}")
            .post(second.toRequestBody("application/json".toMediaType())).build()
        assertEquals(201, OkHttpClient().newCall(upload).execute().use { it.code })

        // Both pending proofs count as synced even though the server had one already. The second
        // call finds nothing left to upload. The profile's 1 approved plus 1 pending shows that
        // the server did not store a duplicate.
        assertEquals(2, AttentionAccountApi.syncPending(context))
        assertEquals(0, AttentionAccountApi.syncPending(context))
        val synced = (AttentionAccountApi.fetchProfile(context) as AttentionApiResult.Success).value
        assertEquals(listOf(1, 15, 1), listOf(synced.approvedCount, synced.verifiedSeconds, synced.pendingCount))
        assertEquals(62_500L, synced.demoValueMicros)
        assertEquals(listOf("PENDING_REVIEW", "APPROVED"), synced.proofs.map { it.reviewStatus })
        val completed = (AttentionAccountApi.fetchOffers(context) as AttentionApiResult.Success).value.first()
        // The bookshop offer is listed first; its fully focused proof was approved, so it reports
        // both remote acceptance and completion.
        assertTrue(completed.acceptedRemotely && completed.completed)

        // A backend that no longer knows the token answers 401, which clears it.
        backend.close()
        backend = DeviceBackendStandIn("246810", "Ана Демо", "ana@example.com")
        // The fresh backend has the same pairing code but no sessions, so the old token gets a
        // 401.
        assertTrue((AttentionAccountApi.fetchOffers(context) as AttentionApiResult.Error).unauthorized)
        assertNull(AttentionAccountStore.token(context))
    }
}
