package com.taldemex.cabinet

// Default content type: every item gets none.
object BgwCommentsCardItemsNullContentType : (Any?) -> Any? {
    /**
     * The item is never read, so a null item also maps to null.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
