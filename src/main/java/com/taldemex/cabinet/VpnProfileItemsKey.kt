package com.taldemex.cabinet

import kotlin.jvm.internal.Lambda

/**
 * Maps a list index to the caller's key for items[index]. An out-of-range index throws.
 */
class VpnProfileItemsKey(private val key: (Any?) -> Any?, private val items: List<*>) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
