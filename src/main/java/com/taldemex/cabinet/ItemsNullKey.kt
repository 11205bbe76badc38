/*
 * Key function that ignores its argument and always returns null.
 */
package com.taldemex.cabinet

@Suppress("FunctionName")
private object ItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
