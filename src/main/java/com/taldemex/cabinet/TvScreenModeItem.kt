/*
 * Renders one screen-mode chip, marks it selected when it matches the current mode state, and uses
 * a remembered TvModeSelect as its click handler.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class TvScreenModeItem(
    private val items: List<*>,
    private val tvScreenModeState: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each item must be a String, otherwise the cast throws.
        val mode = items[index] as String
        TvModeChip(
            mode = mode,
            selected = tvScreenModeState.value == mode,
            onClick = remember(tvScreenModeState, mode) { TvModeSelect(mode, tvScreenModeState) }
        )
    }
}
