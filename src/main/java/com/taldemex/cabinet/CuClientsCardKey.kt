/*
 * Gives the key for an index by applying the given key function to the item stored there.
 */
package com.taldemex.cabinet

class CuClientsCardKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
