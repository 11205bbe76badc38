/*
 * Gives the content type for an index by applying the given function to the item stored there.
 */
package com.taldemex.cabinet

class CuAccountsCardContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
