package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class GestureChipItem(
    private val gestures: List<DrawingGesture>,
    private val drawingGesture: DrawingGesture,
    private val onDrawingGesture: (DrawingGesture) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Index must be below gestures.size, or the lookup throws.
        val gesture = gestures[index]
        // Selected when equal to drawingGesture; a click forwards this row's gesture.
        RemoteChip(
            text = gesture.title,
            selected = gesture == drawingGesture,
            onClick = { onDrawingGesture(gesture) }
        )
    }
}
