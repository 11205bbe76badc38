/*
 * Holds one browser tab's id, title, URL and desktop-mode flag.
 */
package com.taldemex.cabinet

internal data class GksBrowserTab(
    val id: Long,
    val title: String,
    val url: String,
    val desktopMode: Boolean = false
)
