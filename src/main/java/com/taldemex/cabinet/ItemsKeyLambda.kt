package com.taldemex.cabinet

// Maps a list index to the key of the item at that index.
internal class ItemsKeyLambda(val key: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException, and nothing here checks bounds.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
