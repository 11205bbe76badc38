package com.taldemex.cabinet

/**
 * Gives null for every item, so all items share one content type.
 */
internal class CsServicesCardNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(
        item: Any?,
    ): Nothing? = null
}
