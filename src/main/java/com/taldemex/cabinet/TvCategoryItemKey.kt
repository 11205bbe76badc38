/*
 * Adapts an item-level key function into an index-based lookup over items.
 */
package com.taldemex.cabinet

internal class TvCategoryItemKey(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
