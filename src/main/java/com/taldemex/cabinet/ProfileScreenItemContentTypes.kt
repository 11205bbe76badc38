/*
 * Turns a per-item content-type function into the index-based form lazy lists take.
 */
package com.taldemex.cabinet

class ProfileScreenItemContentTypes(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
