package com.taldemex.cabinet

import kotlin.jvm.internal.Lambda

/**
 * Content-type function that returns null for every item. It is a single shared instance.
 */
object VpnProfileItemsNullContentType : Lambda<Void?>(1), Function1<Any?, Void?> {
    override fun invoke(item: Any?): Nothing? = null
}
