/*
 * Function object that returns null for every item, whatever its type.
 */
package com.taldemex.cabinet

public object ControlSurfaceNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
