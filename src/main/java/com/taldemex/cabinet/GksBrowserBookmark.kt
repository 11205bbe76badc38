/*
 * Holds a saved bookmark's id, title, URL and creation time.
 */
package com.taldemex.cabinet

data class GksBrowserBookmark(
    val id: Long,
    val title: String,
    val url: String,
    val createdAt: Long = System.currentTimeMillis()
)
