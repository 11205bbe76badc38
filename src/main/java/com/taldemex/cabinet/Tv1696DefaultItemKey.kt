package com.taldemex.cabinet

/**
 * Returns null for every item, so no explicit key is supplied.
 */
internal object Tv1696DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
