/*
 * Maps an index to the key of the item at it.
 */
package com.taldemex.cabinet

internal class TvPowerTimerItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
