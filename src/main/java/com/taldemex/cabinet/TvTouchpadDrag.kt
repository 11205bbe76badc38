/*
 * Converts a single drag into one D-pad key: the shared start and last offsets are set at drag
 * start, last follows each move, and the end compares the two.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

/**
 * Tracks a touchpad drag and, when it ends, sends the D-pad key for the dominant direction.
 */
internal suspend fun PointerInputScope.detectTouchpadDrag(
    start: MutableState<Offset>,
    last: MutableState<Offset>,
    onKey: (RemoteKey) -> Unit,
) {
    detectDragGestures(
        onDragStart = { offset ->
            start.value = offset
            last.value = offset
        },
        onDrag = { change, _ -> last.value = change.position },
        onDragEnd = {
            val dx = last.value.x - start.value.x
            val dy = last.value.y - start.value.y
            val key =
                if (abs(dx) > abs(dy)) {
                    // Horizontal wins only on a strictly larger span, e.g. dx=-40, dy=10 gives
                    // DpadLeft.
                    if (dx > 0) RemoteKey.DpadRight else RemoteKey.DpadLeft
                } else {
                    // Ties go vertical; dx=20, dy=-20 gives DpadUp.
                    if (dy > 0) RemoteKey.DpadDown else RemoteKey.DpadUp
                }
            onKey(key)
        },
    )
}
