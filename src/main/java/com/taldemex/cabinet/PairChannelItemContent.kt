/*
 * Draws the pair at a lazy-list index as a Spi4kaChannelPickerRow, sharing one pair of voice and
 * gesture callbacks across rows.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class PairChannelItemContent(
    private val items: List<Pair<String, Spi4kaRemoteChannel>>,
    private val onVoice: (Spi4kaRemoteChannel) -> Unit,
    private val onGesture: (Spi4kaRemoteChannel) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items, as no bounds check is made.
        val item = items[index]

        Spi4kaChannelPickerRow(
            item.first,
            item.second,
            onVoice,
            onGesture,
        )
    }
}
