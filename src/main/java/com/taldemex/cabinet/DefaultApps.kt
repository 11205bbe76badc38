/*
 * Supplies a fixed, ordered list of QuickApp entries. Each entry pairs a string id and a display
 * name with a list of Android package names and a list of URI strings. It also carries one web or
 * store link, an ARGB colour literal with full alpha and a short abbreviation. Two entries list
 * more than one package or URI: YouTube lists the TV package before the phone package.
 */
package com.taldemex.cabinet

object DefaultApps {
    val items = listOf(
        QuickApp(
            "spi4ka_tv",
            "SPI4KA TV",
            listOf("com.taldemex.spi4katv"),
            listOf("spi4ka://open", "spi4ka://main", "spi4ka://player"),
            "https://play.google.com/store/apps/details?id=com.taldemex.spi4katv",
            0xFF139BFF,
            "STV"
        ),
        QuickApp(
            "filmix",
            "FILMIX",
            listOf("net.filmix.filmix"),
            listOf("fx://fx.app/channel/", "fx://fx.app/channel/main"),
            "https://filmix.my/consoles",
            0xFFFF7A1A,
            "FX"
        ),
        QuickApp(
            "youtube",
            "YouTube",
            listOf("com.google.android.youtube.tv", "com.google.android.youtube"),
            listOf("vnd.youtube://", "https://www.youtube.com/tv"),
            "https://play.google.com/store/apps/details?id=com.google.android.youtube.tv",
            0xFFFF0033,
            "YT"
        ),
        QuickApp(
            "google_play",
            "Google Play",
            listOf("com.android.vending"),
            listOf("market://search?q=&c=apps"),
            "https://play.google.com/store",
            0xFF2FD36B,
            "GP"
        )
    )
}
