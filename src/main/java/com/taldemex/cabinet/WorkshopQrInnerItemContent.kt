package com.taldemex.cabinet

import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each option shows as selected when it equals qrInnerStyle. Equal strings in items would all show
 * as selected together.
 */
class WorkshopQrInnerItemContent(
    private val items: List<String>,
    private val qrInnerStyle: MutableState<String>,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val option = items[index]
        WorkshopOption(
            label = qrInnerLabel(option),
            selected = qrInnerStyle.value == option,
            modifier = Modifier.widthIn(min = 74.dp),
            onClick = remember(option) { { qrInnerStyle.value = option } },
        )
    }
}
