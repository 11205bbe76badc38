package com.taldemex.cabinet

class WorkshopQrFrameItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    /**
     * Passes items[index] to contentType; an index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
