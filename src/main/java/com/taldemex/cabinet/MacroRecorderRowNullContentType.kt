/*
 * Reports a null content type for every item, so all items share one type.
 */
package com.taldemex.cabinet

internal object MacroRecorderRowNullContentType : Function1<Any?, Nothing?> {
    override operator fun invoke(item: Any?): Nothing? = null
}
