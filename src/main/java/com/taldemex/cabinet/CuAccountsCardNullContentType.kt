package com.taldemex.cabinet

import kotlin.jvm.internal.Lambda

object CuAccountsCardNullContentType : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    /**
     * Returns null for every element, whatever its type or value.
     */
    override fun invoke(it: Any?): Nothing? = null
}
