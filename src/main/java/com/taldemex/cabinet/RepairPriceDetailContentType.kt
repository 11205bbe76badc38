/*
 * Returns one content type for every index and ignores the held items.
 */
package com.taldemex.cabinet

internal class RepairPriceDetailContentType(
    private val items: List<Any?>
) {
    operator fun invoke(index: Int): Any? = "repair-price"
}
