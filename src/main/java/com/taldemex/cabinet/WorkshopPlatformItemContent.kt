package com.taldemex.cabinet

import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Clicking an option writes it into platform. That write is what moves the selection.
 */
class WorkshopPlatformItemContent(
    private val items: List<String>,
    private val platform: MutableState<String>,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val option = items[index]
        WorkshopOption(
            label = option,
            selected = platform.value == option,
            modifier = Modifier.widthIn(min = 76.dp),
            onClick = remember(option) { { platform.value = option } },
        )
    }
}
