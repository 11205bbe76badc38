/*
 * Shows one chip for one tab name, marked selected when it equals the current meTab value, and
 * clicking it uses an action bound to that name and the shared meTab state.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class ProfileScreenChipItem(
    private val items: List<String>,
    private val meTab: MutableState<String>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val selectedTab = meTab.value
        // The action is reused across recompositions while the item string stays the same.
        val onClick = remember(item) { ProfileScreenMeTabAction(item, meTab) }
        Chip(item, selectedTab == item, onClick)
    }
}
