/*
 * Content-type function giving null for every item, whatever its value.
 */
package com.taldemex.cabinet

internal object TvPowerTimerNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
