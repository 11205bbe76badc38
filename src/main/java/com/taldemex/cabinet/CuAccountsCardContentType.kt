package com.taldemex.cabinet

import kotlin.jvm.internal.Lambda

class CuAccountsCardContentType(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * Maps a position to contentType(items[index]); an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
