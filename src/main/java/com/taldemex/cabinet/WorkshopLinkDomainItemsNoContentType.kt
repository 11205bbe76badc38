package com.taldemex.cabinet

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/**
 * Always yields null, whatever the argument.
 */
object WorkshopLinkDomainItemsNoContentType : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
