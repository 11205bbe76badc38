/*
 * Holds one document page's number, label and image string together.
 */
package com.taldemex.cabinet

internal data class CsDocumentPage(
    val page: Int,
    val label: String,
    val image: String
)
