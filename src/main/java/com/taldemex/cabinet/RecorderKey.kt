/*
 * Adapts a per-item key function into a lookup by list index over items.
 */
package com.taldemex.cabinet

class RecorderKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
