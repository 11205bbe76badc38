package com.taldemex.cabinet

/**
 * Maps a list position to the key of the string at that position, so the key follows the item
 * rather than its index.
 */
class WorkshopQrInnerItemsKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
