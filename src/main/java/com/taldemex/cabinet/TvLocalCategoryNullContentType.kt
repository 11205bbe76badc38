package com.taldemex.cabinet

/**
 * Returns null for every item, so all rows share one content type.
 */
internal object TvLocalCategoryNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
