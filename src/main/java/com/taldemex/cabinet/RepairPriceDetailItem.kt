/*
 * Renders a lazy-list price row: it casts the item to a part price and fills a blank model code
 * from the given entry.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class RepairPriceDetailItem(
    private val items: List<Any?>,
    private val entry: RepairCatalogEntry
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val price = items[index] as RepairPartPrice
        RepairPartRow(
            price.copy(modelCode = price.modelCode.ifBlank { entry.modelCode })
        )
    }
}
