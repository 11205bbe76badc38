/*
 * Maps a lazy-list index to the key computed for the item there.
 */
package com.taldemex.cabinet

internal class BgwPostsKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
