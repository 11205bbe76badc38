package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class TvPowerTimerItemContent(
    private val items: List<Pair<*, Any>>,
    private val days: MutableState<Collection<Any?>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item: Pair<*, Any> = items[index]
        // The second element must be a String, or the cast throws.
        val title: String = item.second as String
        val selected: Boolean = days.value.contains(item.first)
        // Keyed on the item, so the toggle is rebuilt only when the item changes.
        val toggle: () -> Unit = remember(item) { TvPowerTimerDayToggle(item, days) }
        RemoteChip(
            title,
            selected,
            onClick = toggle,
        )
    }
}
