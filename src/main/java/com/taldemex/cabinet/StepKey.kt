/*
 * Resolves an index to its item, then to that item's key via the given function.
 */
package com.taldemex.cabinet

class StepKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
