package com.taldemex.cabinet

/**
 * Returns null for every item, so no item gets its own key.
 */
internal object TvPowerTimerDefaultKey : (Any?) -> Any? {
    override fun invoke(params: Any?): Any? = null
}
