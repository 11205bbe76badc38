/*
 * Adapts an item-level content-type function into an index-based lookup over items.
 */
package com.taldemex.cabinet

internal class TvScreenModeContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
