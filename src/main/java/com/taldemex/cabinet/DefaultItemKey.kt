/*
 * Item key function that returns null for any value it receives.
 */
package com.taldemex.cabinet

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
