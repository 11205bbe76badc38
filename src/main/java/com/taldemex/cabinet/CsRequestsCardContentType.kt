/*
 * Turns a list index into a content type by applying the function to that item.
 */
package com.taldemex.cabinet

internal class CsRequestsCardContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(
        index: Int,
    ): Any? = contentType(items[index])
}
