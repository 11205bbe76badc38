/*
 * Renders the entry at an index as a RemoteChip labelled with its String, shown selected when its
 * Int is in the shared days set.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class TvPowerTimerItemContent(
    private val items: List<Pair<Int, String>>,
    private val days: MutableState<Set<Int>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item: Pair<Int, String> = items[index]
        val title: String = item.second
        val selected: Boolean = days.value.contains(item.first)
        // Keyed on the pair, so recomposition reuses the same DayToggle instead of building
        // another.
        val toggle: () -> Unit = remember(item) { DayToggle(item, days) }
        RemoteChip(
            title,
            selected,
            onClick = toggle,
        )
    }
}
