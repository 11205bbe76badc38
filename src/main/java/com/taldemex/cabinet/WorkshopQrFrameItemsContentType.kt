package com.taldemex.cabinet

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

class WorkshopQrFrameItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * Passes items[index] to contentType; an index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
