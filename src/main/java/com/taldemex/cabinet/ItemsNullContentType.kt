package com.taldemex.cabinet

// Default content type: every item maps to null.
internal object ItemsNullContentType : (Any?) -> Void? {
    /**
     * Ignores its argument, so all items fall into one content type.
     */
    override fun invoke(item: Any?): Void? = null
}
