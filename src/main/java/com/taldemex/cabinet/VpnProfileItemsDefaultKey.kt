package com.taldemex.cabinet

import kotlin.jvm.internal.Lambda

/**
 * Key function that returns null for every item. It is a single shared instance.
 */
object VpnProfileItemsDefaultKey : Lambda<Void?>(1), Function1<Any?, Void?> {
    override fun invoke(item: Any?): Nothing? = null
}
