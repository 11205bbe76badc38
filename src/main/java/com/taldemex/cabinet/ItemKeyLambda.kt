/*
 * Turns an index into its item's key through the given key function.
 */
package com.taldemex.cabinet

class ItemKeyLambda(
    private val key: (item: Any) -> Any,
    private val items: List<Any>
) : ((Int) -> Any) {
    override fun invoke(index: Int): Any = key(items[index])
}
