package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class ModeChipItem(
    private val modes: List<Spi4kaMobileMode>,
    private val mode: Spi4kaMobileMode,
    private val onMode: (Spi4kaMobileMode) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Index must be below modes.size, or the lookup throws.
        val value = modes[index]
        // A chip shows as selected when its mode equals the current mode.
        RemoteChip(
            text = value.title,
            selected = value == mode,
            onClick = { onMode(value) }
        )
    }
}
