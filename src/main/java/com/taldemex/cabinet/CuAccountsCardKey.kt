package com.taldemex.cabinet

import kotlin.jvm.internal.Lambda

class CuAccountsCardKey(private val key: Function1<Any?, Any?>, private val items: List<Any?>) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * Maps a position to key(items[index]); an out-of-range index throws
     * IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
