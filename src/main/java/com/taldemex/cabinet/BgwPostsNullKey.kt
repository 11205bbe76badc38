package com.taldemex.cabinet

// Default lookup for list items: every item maps to null.
internal object BgwPostsNullKey : (Any?) -> Any? {
    /**
     * The argument is ignored; no item ever gets a key.
     */
    override fun invoke(item: Any?): Any? = null
}
