/*
 * Renders a lazy-list row by casting the item at the index to a catalog entry; selecting the row
 * passes that entry to onSelect.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class RepairCatalogPickerItem(
    private val items: List<Any?>,
    private val onSelect: (RepairCatalogEntry) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index] as RepairCatalogEntry
        RepairDropdownMenuRow(entry) { onSelect(entry) }
    }
}
