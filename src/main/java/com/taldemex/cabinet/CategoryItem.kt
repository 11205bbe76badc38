/*
 * Draws one selectable chip per list entry, where each entry is an Int index into categories.
 * Tapping writes that index into the shared categoryIndex state, and the chip reads as selected
 * while the two match.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

class CategoryItem(
    private val items: List<Any>,
    private val categories: List<Spi4kaRemoteCategory>,
    private val categoryIndex: MutableIntState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An entry that is not an Int throws ClassCastException.
        val categoryIndexValue = items[index] as Int
        val category = categories[categoryIndexValue]
        RemoteChip(
            text = category.title,
            selected = categoryIndexValue == categoryIndex.intValue,
            onClick = {
                categoryIndex.intValue = categoryIndexValue
            }
        )
    }
}
