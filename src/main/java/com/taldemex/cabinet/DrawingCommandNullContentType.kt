/*
 * Maps any item to null, so every entry shares one content type.
 */
package com.taldemex.cabinet

object DrawingCommandNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
