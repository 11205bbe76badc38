package com.taldemex.cabinet

private data class CsDocumentPage(
    val page: Int,
    val label: String,
    val image: String
)
