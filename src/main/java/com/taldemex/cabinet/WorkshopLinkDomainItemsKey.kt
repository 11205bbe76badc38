package com.taldemex.cabinet

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

class WorkshopLinkDomainItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * Passes items[index] to key; an index outside items throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
