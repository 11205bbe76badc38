/*
 * Draws the mode chip for one position of a lazy list. The chip is selected when the shared mode
 * state equals its item, and its callback writes that item into the state.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class RemotesScreenItem(
    private val items: List<String>,
    private val navigationModeState: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must fall within items, or this throws.
        val item = items[index]
        TvModeChip(
            item,
            navigationModeState.value == item,
            remember(navigationModeState, item) { { navigationModeState.value = item } },
        )
    }
}
