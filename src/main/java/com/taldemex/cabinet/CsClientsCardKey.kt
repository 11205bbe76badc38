/*
 * Turns a list index into the key that the function computes from that item.
 */
package com.taldemex.cabinet

internal class CsClientsCardKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(
        index: Int,
    ): Any? = key(items[index])
}
