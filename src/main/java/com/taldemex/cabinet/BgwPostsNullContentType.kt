package com.taldemex.cabinet

// Default content type of list items: every item maps to null.
internal object BgwPostsNullContentType : (Any?) -> Any? {
    /**
     * The argument is ignored; all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
