/*
 * Key function that discards its argument and always yields null.
 */
package com.taldemex.cabinet

@Suppress("FunctionName")
private object ItemsNullKeyAlt : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
