package com.taldemex.cabinet

/**
 * Maps a list position to the content type of its string. index must be in 0 until items.size.
 */
class WorkshopPlatformItemsContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
