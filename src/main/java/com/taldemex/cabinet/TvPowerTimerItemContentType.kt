/*
 * Adapts an item-based content-type function to an index-based lookup into items.
 */
package com.taldemex.cabinet

internal class TvPowerTimerItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
