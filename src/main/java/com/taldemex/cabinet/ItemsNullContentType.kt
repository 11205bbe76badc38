package com.taldemex.cabinet

import kotlin.jvm.internal.Lambda

// Default content type: every item maps to null.
internal object ItemsNullContentType : Lambda<Void?>(1), Function1<Any?, Void?> {
    /**
     * Ignores its argument, so all items fall into one content type.
     */
    override fun invoke(item: Any?): Void? = null
}
