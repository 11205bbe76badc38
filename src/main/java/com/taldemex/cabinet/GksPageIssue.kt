/*
 * Carries a page problem's title, detail text and the affected URL.
 */
package com.taldemex.cabinet

internal data class GksPageIssue(
    val title: String,
    val detail: String,
    val url: String
)
