/*
 * Turns an index into its item's content type; an out-of-range index throws.
 */
package com.taldemex.cabinet

class ItemContentTypeLambda(
    private val contentType: (item: Any) -> Any?,
    private val items: List<Any>
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
