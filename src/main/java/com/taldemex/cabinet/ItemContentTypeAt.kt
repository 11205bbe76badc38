/*
 * Adapts a per-item content-type function into an index-based lookup over a fixed list.
 */
package com.taldemex.cabinet

private class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
