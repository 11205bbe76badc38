/*
 * Adapts a per-item content-type function into a lookup by index over items.
 */
package com.taldemex.cabinet

class CategoryContentType(
    private val contentType: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
