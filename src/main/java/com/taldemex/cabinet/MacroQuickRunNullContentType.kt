/*
 * Content-type function that yields null for any item, giving all entries one shared type.
 */
package com.taldemex.cabinet

object MacroQuickRunNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
