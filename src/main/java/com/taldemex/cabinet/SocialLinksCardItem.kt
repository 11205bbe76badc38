/*
 * Draws one chip per platform in a lazy list, marked selected when it equals the shared selected
 * platform, with a SocialPlatformSelect built for that platform as its click action.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class SocialLinksCardItem(
    private val items: List<String>,
    private val selectedPlatform: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val platform = items[index]
        val selected = selectedPlatform.value == platform
        // Keying on the state and the platform keeps the same click object across recompositions
        // and builds a new one when the row shows another platform.
        val onClick = remember(selectedPlatform, platform) {
            SocialPlatformSelect(platform, selectedPlatform)
        }
        Chip(platform, selected, onClick)
    }
}
