package com.taldemex.cabinet

class WorkshopLinkDomainItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    /**
     * Passes items[index] to key; an index outside items throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
