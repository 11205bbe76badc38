/*
 * Draws the QR-frame option at index in a lazy list, with its label taken from qrFrameLabel. It
 * shows as selected while qrFrameStyle holds that frame, and a click stores the frame there.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class WorkshopQrFrameItemContent(
    private val items: List<String>,
    private val qrFrameStyle: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val frame = items[index]
        val label = qrFrameLabel(frame)
        // Remembered per frame, so recomposition reuses the same click lambda until the item at
        // this index changes.
        val clickSelect = remember(frame) { { qrFrameStyle.value = frame } }
        val selected = qrFrameStyle.value == frame
        WorkshopOption(label, selected, Modifier.widthIn(min = 74.dp), clickSelect)
    }
}
