package com.taldemex.cabinet

/**
 * Gives null for every item, so no item gets a key from it.
 */
internal class CsServicesCardNullKey : Function1<Any?, Nothing?> {
    override fun invoke(
        item: Any?,
    ): Nothing? = null
}
