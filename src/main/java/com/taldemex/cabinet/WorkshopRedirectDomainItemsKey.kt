package com.taldemex.cabinet

/**
 * Maps a list position to the key of its string. index must be in 0 until items.size.
 */
class WorkshopRedirectDomainItemsKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
