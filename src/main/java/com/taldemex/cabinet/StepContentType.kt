/*
 * Resolves an index to its item, then to that item's content type via the given function.
 */
package com.taldemex.cabinet

class StepContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
