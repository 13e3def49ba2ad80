/*
 * Checks AttentionMarketplaceDemoStore's offer acceptance, verified intervals and offer list, each
 * test starting from the fresh preferences Robolectric gives it. Acceptance and package matching
 * both depend on the current MarketplaceMode. A verified interval counts once per fingerprint and
 * is passed once to MonthlyPayoutStore. Remote offers saved from a server go ahead of the built-in
 * ones.
 */
package com.example

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AttentionMarketplaceDemoStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun acceptedOffersMatchTheirAppsOnlyWhileOpenToOffers() {
        // The mode is not OPEN_TO_OFFERS yet, so this accept leaves the accepted set empty.
        AttentionMarketplaceDemoStore.accept(context, "tiktok_01")
        assertEquals(emptySet<String>(), AttentionMarketplaceDemoStore.acceptedOfferIds(context))
        AttentionMarketplaceDemoStore.setMode(context, MarketplaceMode.OPEN_TO_OFFERS)
        AttentionMarketplaceDemoStore.accept(context, "tiktok_01")
        // tiktok_01 matches the TikTok package only; the facebook package gets false.
        assertTrue(AttentionMarketplaceDemoStore.hasAcceptedOfferForPackage(context, "com.zhiliaoapp.musically"))
        assertFalse(AttentionMarketplaceDemoStore.hasAcceptedOfferForPackage(context, "com.facebook.katana"))
        AttentionMarketplaceDemoStore.setMode(context, MarketplaceMode.PROTECTION_ONLY)
        // Leaving OPEN_TO_OFFERS turns the match off even though the offer was accepted while
        // open.
        assertFalse(AttentionMarketplaceDemoStore.hasAcceptedOfferForPackage(context, "com.zhiliaoapp.musically"))
    }

    @Test
    fun eachFingerprintIsVerifiedOnceAndToldToThePayoutStoreOnce() {
        // The first record of fingerprint fp returns true; the repeat returns false.
        assertTrue(AttentionMarketplaceDemoStore.recordVerifiedInterval(context, "fp", 100_000, 20))
        assertFalse(AttentionMarketplaceDemoStore.recordVerifiedInterval(context, "fp", 100_000, 20))
        // One interval, 20 seconds and 100_000 pending micros show that only the first call was
        // added.
        assertEquals(Triple(1, 20, 100_000L), Triple(
            AttentionMarketplaceDemoStore.verifiedIntervalCount(context),
            AttentionMarketplaceDemoStore.verifiedSeconds(context),
            AttentionMarketplaceDemoStore.pendingMicros(context)
        ))
        // The payout store's one statement holds one verified ad, so the repeat was not passed on.
        assertEquals(1, MonthlyPayoutStore.statements(context).single().results.verifiedAds)
    }

    @Test
    fun remoteOffersComeFirstAndABrokenStoredListReadsAsEmpty() {
        AttentionMarketplaceDemoStore.saveRemoteOffers(context, listOf(
            DemoAttentionOffer("srv_1", "Сервер", "Слот", serverManaged = true, creativeFormat = DemoCreativeFormat.REEL_IMAGE),
            DemoAttentionOffer("tiktok_01", "TikTok · сервер", "Слот", serverManaged = true)
        ))
        val offers = AttentionMarketplaceDemoStore.offers(context)
        // srv_1 and tiktok_01 come first in saved order; the server's tiktok_01 replaces the
        // built-in offer with the same id, and the remaining built-ins follow.
        assertEquals(listOf("srv_1", "tiktok_01", "meta_facebook_01", "meta_instagram_01"), offers.map { it.id })
        // The server's creative format and platform text are kept rather than replaced by built-in
        // values.
        assertEquals(DemoCreativeFormat.REEL_IMAGE to "TikTok · сервер", offers[0].creativeFormat to offers[1].platform)

        context.getSharedPreferences("com.example.icesafe_marketplace_demo", Context.MODE_PRIVATE).edit()
            .putString("remote_offers", """[{"platform":"без id"}]""").commit()
        assertEquals(listOf("meta_facebook_01", "meta_instagram_01", "tiktok_01"), AttentionMarketplaceDemoStore.offers(context).map { it.id })
    }
}
