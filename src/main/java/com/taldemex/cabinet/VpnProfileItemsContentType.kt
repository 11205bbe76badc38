/*
 * Maps a list index to the content type of its item.
 */
package com.taldemex.cabinet

class VpnProfileItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
