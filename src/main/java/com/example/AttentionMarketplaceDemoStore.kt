/*
 * Persists a demo attention marketplace in one private preferences file. It stores the user's
 * mode, the accepted offer ids, remote offers as a JSON string, and running totals of verified
 * attention. offers merges the remote offers with three built-in ones. accept and
 * hasAcceptedOfferForPackage act only in OPEN_TO_OFFERS mode. recordVerifiedInterval skips any
 * fingerprint it has already seen, adds to the totals and notifies MonthlyPayoutStore.
 */
package com.example

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object AttentionMarketplaceDemoStore {
	private const val PREFS = "com.example.icesafe_marketplace_demo"
	private const val KEY_MODE = "mode"
	private const val KEY_ACCEPTED = "accepted_offers"
	private const val KEY_VERIFIED_INTERVALS = "verified_attention_intervals"
	private const val KEY_VERIFIED_SECONDS = "verified_attention_seconds"
	private const val KEY_PENDING_MICROS = "pending_attention_micros"
	private const val KEY_VERIFIED_FINGERPRINTS = "verified_attention_fingerprints"
	/**
	 * Holds the whole remote offer list as one JSON array string, which each saveRemoteOffers call
	 * replaces.
	 */
	private const val KEY_REMOTE_OFFERS = "remote_offers"

	/**
	 * Fallback offers whose ids are the ones hasAcceptedOfferForPackage maps package names to.
	 */
	private val builtInOffers = listOf(
		DemoAttentionOffer(
			id = "meta_facebook_01",
			platform = "Facebook · Meta",
			placement = "Demo формат во сопствен ICE SAFE feed слот",
			creativeFormat = DemoCreativeFormat.FEED_IMAGE,
			creativeDrawableRes = R.drawable.art_hokusai_great_wave
		),
		DemoAttentionOffer(
			id = "meta_instagram_01",
			platform = "Instagram · Meta",
			placement = "Вертикална demo-слика во ICE SAFE Reels слот",
			creativeFormat = DemoCreativeFormat.REEL_IMAGE,
			creativeDrawableRes = R.drawable.art_renoir_by_the_seashore
		),
		DemoAttentionOffer(
			id = "tiktok_01",
			platform = "TikTok",
			placement = "Demo видео-распоред со постер и временска линија",
			creativeFormat = DemoCreativeFormat.REEL_VIDEO,
			creativeDrawableRes = R.drawable.art_homer_gulf_stream
		)
	)

	/**
	 * Remote offers come first, so distinctBy keeps the remote copy when a remote offer reuses a
	 * built-in id.
	 */
	fun offers(context: Context): List<DemoAttentionOffer> = (remoteOffers(context) + builtInOffers).distinctBy { it.id }

	fun saveRemoteOffers(context: Context, offers: List<DemoAttentionOffer>) {
		val array = JSONArray()
		offers.forEach { offer ->
			array.put(
				JSONObject()
					.put("id", offer.id)
					.put("platform", offer.platform)
					.put("placement", offer.placement)
					.put("durationSeconds", offer.durationSeconds)
					.put("advertiserPriceMicros", offer.advertiserPriceMicros)
					.put("userValueMicros", offer.userValueMicros)
					.put("creativeFormat", offer.creativeFormat.name)
					.put("creativeDrawableRes", offer.creativeDrawableRes)
					.put("serverManaged", offer.serverManaged)
					.put("acceptedRemotely", offer.acceptedRemotely)
					.put("completed", offer.completed)
			)
		}
		// apply writes asynchronously, but reads in the same process see the new list at once.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_REMOTE_OFFERS, array.toString()).apply()
	}

	private fun remoteOffers(context: Context): List<DemoAttentionOffer> {
		val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REMOTE_OFFERS, null) ?: return emptyList()
		// Any parse failure, including an entry without an id, makes the whole stored list read as
		// empty.
		return runCatching {
			val array = JSONArray(raw)
			(0 until array.length()).mapNotNull { index ->
				val item = array.optJSONObject(index) ?: return@mapNotNull null
				DemoAttentionOffer(
					id = item.getString("id"),
					platform = item.optString("platform"),
					placement = item.optString("placement"),
					durationSeconds = item.optInt("durationSeconds", 15),
					advertiserPriceMicros = item.optLong("advertiserPriceMicros", 100000L),
					userValueMicros = item.optLong("userValueMicros", 62500L),
					creativeFormat = runCatching { DemoCreativeFormat.valueOf(item.optString("creativeFormat")) }.getOrDefault(DemoCreativeFormat.FEED_IMAGE),
					creativeDrawableRes = item.optInt("creativeDrawableRes", R.drawable.art_hokusai_great_wave),
					serverManaged = item.optBoolean("serverManaged", true),
					acceptedRemotely = item.optBoolean("acceptedRemotely", false),
					completed = item.optBoolean("completed", false)
				)
			}
		}.getOrDefault(emptyList())
	}

	fun mode(context: Context): MarketplaceMode {
		val saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_MODE, MarketplaceMode.PROTECTION_ONLY.name)
		// A stored name that matches no enum constant reads as PROTECTION_ONLY.
		return runCatching { MarketplaceMode.valueOf(saved.orEmpty()) }.getOrDefault(MarketplaceMode.PROTECTION_ONLY)
	}

	fun setMode(context: Context, mode: MarketplaceMode) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_MODE, mode.name).apply()
	}

	/**
	 * Copies the stored set, so callers never hold the instance owned by SharedPreferences.
	 */
	fun acceptedOfferIds(context: Context): Set<String> = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getStringSet(KEY_ACCEPTED, emptySet()).orEmpty().toSet()

	fun hasAcceptedOfferForPackage(context: Context, packageName: String?): Boolean {
		if (mode(context) != MarketplaceMode.OPEN_TO_OFFERS || packageName == null) return false
		// Only three package names map to built-in offer ids, and any other package returns false.
		val offerId = when (packageName) {
			"com.zhiliaoapp.musically" -> "tiktok_01"
			"com.facebook.katana" -> "meta_facebook_01"
			"com.instagram.android" -> "meta_instagram_01"
			else -> return false
		}
		return offerId in acceptedOfferIds(context)
	}

	/**
	 * Записува верификуван интервал, но само еднаш по fingerprint.
	 */
	@Synchronized
	fun recordVerifiedInterval(
		context: Context,
		fingerprint: String,
		valueMicros: Long = 62_500L,
		durationSeconds: Int = 15
	): Boolean {
		val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
		val fingerprints = prefs.getStringSet(KEY_VERIFIED_FINGERPRINTS, emptySet()).orEmpty()
		// A repeated fingerprint changes nothing and returns false, so the same interval is never
		// counted twice.
		if (fingerprint in fingerprints) return false

		prefs.edit()
			.putStringSet(KEY_VERIFIED_FINGERPRINTS, fingerprints + fingerprint)
			.putInt(KEY_VERIFIED_INTERVALS, prefs.getInt(KEY_VERIFIED_INTERVALS, 0) + 1)
			.putInt(KEY_VERIFIED_SECONDS, prefs.getInt(KEY_VERIFIED_SECONDS, 0) + durationSeconds)
			.putLong(KEY_PENDING_MICROS, prefs.getLong(KEY_PENDING_MICROS, 0L) + valueMicros)
			.apply()
		// Reached only for a new fingerprint, so the payout store sees each interval once.
		MonthlyPayoutStore.recordVerifiedAttention(context)
		return true
	}

	fun verifiedIntervalCount(context: Context): Int = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_VERIFIED_INTERVALS, 0)

	fun verifiedSeconds(context: Context): Int {
		val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
		// Without a stored total, seconds are estimated at 15 per interval, so 4 intervals give
		// 60.
		return if (prefs.contains(KEY_VERIFIED_SECONDS)) prefs.getInt(KEY_VERIFIED_SECONDS, 0) else verifiedIntervalCount(context) * 15
	}

	fun isVerifiedFingerprint(context: Context, fingerprint: String): Boolean =
		fingerprint in context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getStringSet(KEY_VERIFIED_FINGERPRINTS, emptySet()).orEmpty()

	fun accept(context: Context, offerId: String) {
		// Accepting is ignored unless the mode is OPEN_TO_OFFERS.
		if (mode(context) != MarketplaceMode.OPEN_TO_OFFERS) return
		val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
		val current = prefs.getStringSet(KEY_ACCEPTED, emptySet()).orEmpty().toMutableSet()
		current += offerId
		prefs.edit().putStringSet(KEY_ACCEPTED, current).apply()
	}

	/**
	 * Clears earnings and acceptance but keeps the mode and the remote offers, then resets the
	 * payout and proof stores.
	 */
	fun reset(context: Context) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
			.edit()
			.remove(KEY_ACCEPTED)
			.remove(KEY_VERIFIED_INTERVALS)
			.remove(KEY_VERIFIED_SECONDS)
			.remove(KEY_PENDING_MICROS)
			.remove(KEY_VERIFIED_FINGERPRINTS)
			.apply()
		MonthlyPayoutStore.reset(context)
		AttentionProofStore.clear(context)
	}

	fun pendingMicros(context: Context): Long {
		val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
		// Without a stored total, value is estimated at 62500 micros per interval, so 4 intervals
		// give 250000.
		return if (prefs.contains(KEY_PENDING_MICROS)) prefs.getLong(KEY_PENDING_MICROS, 0L) else verifiedIntervalCount(context) * 62_500L
	}
}
