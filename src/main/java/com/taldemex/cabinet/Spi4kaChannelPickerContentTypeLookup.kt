package com.taldemex.cabinet

/** Maps an item index to the content type of that item. */
internal class Spi4kaChannelPickerContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws. contentType may return null for any item.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
