/*
 * Turns a list index into the key that the supplied function gives for the item at that position.
 */
package com.taldemex.cabinet

class ItemKeyByIndex<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
