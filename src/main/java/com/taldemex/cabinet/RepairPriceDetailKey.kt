/*
 * Builds a lazy-list key by calling key with the index and its item.
 */
package com.taldemex.cabinet

internal class RepairPriceDetailKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) {
    operator fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
