/*
 * Returns null as the content type for every item, so all rows share one type.
 */
package com.taldemex.cabinet

object MacroRecorderEntryNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
