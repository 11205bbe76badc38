/*
 * Function object that returns null for every item, whatever its type.
 */
package com.taldemex.cabinet

public object MacroItemNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
