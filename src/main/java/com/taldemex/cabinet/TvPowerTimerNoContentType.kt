package com.taldemex.cabinet

/**
 * Returns null for every item, so no item gets its own key.
 */
internal object TvPowerTimerNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
