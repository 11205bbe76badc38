package com.taldemex.cabinet

/**
 * Maps a list position to the content type of the string at that position.
 */
class WorkshopQrInnerItemsContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
