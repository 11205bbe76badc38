/*
 * Maps a list position to a key by applying key to that item.
 */
package com.taldemex.cabinet

@Suppress("FunctionName")
private class ItemsKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
