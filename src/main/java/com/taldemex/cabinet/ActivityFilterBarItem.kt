/*
 * Draws one 116dp-wide chip per label pair in a lazy row. The pair's second value goes to
 * NativeChip, with a flag for whether the pair's first value equals the current filter. A click
 * reports that first value through onFilter.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class ActivityFilterBarItem(
    private val items: List<Pair<String, String>>,
    private val filter: String,
    private val onFilter: Function1<String, Unit>,
) {
    // Renders the filter chip for the entry at [index].
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val entry = items[index]
        // For example, with filter "all", the pair ("all", "All") gets a true flag and every other
        // pair gets false.
        NativeChip(entry.second,
            filter == entry.first,
            Modifier.width(116.dp),
            remember(onFilter, entry) {
                { onFilter(entry.first) }
            })
    }
}
