package com.taldemex.cabinet

// Maps a list index to the content type of the item at that index.
internal class ItemsContentTypeLambdaAlt(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException, and nothing here checks bounds.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
