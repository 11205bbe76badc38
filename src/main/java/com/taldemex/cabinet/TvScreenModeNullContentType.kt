/*
 * Returns null as the content type for every screen-mode item.
 */
package com.taldemex.cabinet

internal object TvScreenModeNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
