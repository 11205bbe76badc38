package com.taldemex.cabinet

/**
 * Returns null for any input; the argument is never read.
 */
object DrawingCommandNoContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
