/*
 * Maps a list index to the lazy-list key of its item.
 */
package com.taldemex.cabinet

class VpnProfileItemsKey(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
