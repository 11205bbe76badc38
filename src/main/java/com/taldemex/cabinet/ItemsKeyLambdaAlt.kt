package com.taldemex.cabinet

import kotlin.jvm.internal.Lambda

// Maps a list index to the key of the item at that index.
internal class ItemsKeyLambdaAlt(val key: (Any?) -> Any?, val items: List<Any?>) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * An index outside items throws IndexOutOfBoundsException, and nothing here checks bounds.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
