/*
 * Records one visited page's title, URL and visit time in milliseconds.
 */
package com.taldemex.cabinet

data class GksBrowserVisit(
    val title: String,
    val url: String,
    val visitedAt: Long = System.currentTimeMillis()
)
