/*
 * How the user takes part in the demo marketplace: protection only, or open to demo offers.
 */
package com.example

enum class MarketplaceMode { PROTECTION_ONLY, OPEN_TO_OFFERS }
