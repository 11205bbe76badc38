/*
 * Turns a list index into that item's key; lazy lists require unique keys.
 */
package com.taldemex.cabinet

class ProfileScreenItemKeys(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
