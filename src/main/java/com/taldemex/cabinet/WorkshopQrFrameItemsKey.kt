package com.taldemex.cabinet

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

class WorkshopQrFrameItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * Passes items[i] to key; an index outside items throws.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
