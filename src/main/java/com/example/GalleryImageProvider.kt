/*
 * Chooses one artwork for a fingerprint string from three fixed collections, following gallery
 * switches kept in the app's shared preferences. getArt builds a pool from the enabled
 * collections. It falls back to one default piece when the pool is empty, then indexes the pool by
 * the fingerprint's hash.
 */
package com.example

import android.content.Context

object GalleryImageProvider {

    /**
     * drawableResId is an Android drawable resource id; title and artist are the strings shown
     * with the picture.
     */
    data class GalleryArt(val drawableResId: Int, val title: String, val artist: String)

    val MacedonianHeritage = listOf(
        GalleryArt(R.drawable.galicnik_landscape_1, "Галичник", "Македонско наследство"),
        GalleryArt(R.drawable.galicnik_landscape_2, "Галичник", "Македонско наследство"),
        GalleryArt(R.drawable.img_macedonian_art, "Македонски мотив", "Македонско наследство")
    )

    val WorldMasterpieces = listOf(
        GalleryArt(R.drawable.art_van_gogh_madame_roulin, "Madame Roulin and Her Baby", "Vincent van Gogh"),
        GalleryArt(R.drawable.art_renoir_by_the_seashore, "By the Seashore", "Auguste Renoir"),
        GalleryArt(R.drawable.art_rembrandt_self_portrait, "Self-Portrait", "Rembrandt van Rijn"),
        GalleryArt(R.drawable.art_hokusai_great_wave, "The Great Wave", "Katsushika Hokusai"),
        GalleryArt(R.drawable.art_el_greco_shepherds, "The Adoration of the Shepherds", "El Greco"),
        GalleryArt(R.drawable.art_vermeer_water_pitcher, "Young Woman with a Water Pitcher", "Johannes Vermeer"),
        GalleryArt(R.drawable.art_degas_ballet_rehearsal, "The Rehearsal of the Ballet Onstage", "Edgar Degas"),
        GalleryArt(R.drawable.art_botticelli_saint_zenobius, "Three Miracles of Saint Zenobius", "Sandro Botticelli"),
        GalleryArt(R.drawable.art_goya_tiburcio_perez, "Tiburcio Pérez y Cuervo", "Francisco de Goya"),
        GalleryArt(R.drawable.art_homer_gulf_stream, "The Gulf Stream", "Winslow Homer")
    )

    val CalmingNature = listOf(
        GalleryArt(R.drawable.forest_calm_1, "Мирна шума", "IceSafe Gallery"),
        GalleryArt(R.drawable.ocean_calm_1, "Мирен океан", "IceSafe Gallery"),
        GalleryArt(R.drawable.img_nature_art, "Природен ритам", "IceSafe Gallery")
    )

    fun getArt(context: Context, fingerprint: String): GalleryArt {
        val sharedPrefs = context.getSharedPreferences("com.example.icesafe_preferences", Context.MODE_PRIVATE)
        // Keys that were never written use these defaults: heritage and masterpieces on, nature
        // off.
        val isMacedonian = sharedPrefs.getBoolean("pref_gallery_macedonian", true)
        val isImpressionism = sharedPrefs.getBoolean("pref_gallery_impressionism", true)
        val isNature = sharedPrefs.getBoolean("pref_gallery_nature", false)

        val pool = mutableListOf<GalleryArt>()
        
        // The impressionism switch wins: when it is on, only WorldMasterpieces fill the pool and
        // the other two switches are ignored.
        if (isImpressionism) {
            pool.addAll(WorldMasterpieces)
        } else {
            if (isMacedonian) pool.addAll(MacedonianHeritage)
            if (isNature) pool.addAll(CalmingNature)
        }

        // The pool is empty only when all three switches are off, and this fallback keeps the
        // modulo below from dividing by zero.
        if (pool.isEmpty()) {
            pool.add(GalleryArt(R.drawable.img_zen_art, "Mindful Space", "IceSafe Guardian"))
        }

        // Same fingerprint always maps to the same art; the mask keeps the hash non-negative
        val index = (fingerprint.hashCode() and 0x7fffffff) % pool.size
        // With the defaults the pool holds ten works, so a masked hash of 23 returns entry 3;
        // changing the switches can change the pick for the same fingerprint.
        return pool[index]
    }
}
