/*
 * Loops over pointer events in a gesture scope, turning the first pressed pointer into a holo
 * position given as a fraction of the area. It also flags touch activity and stops the automatic
 * holo.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.trackTouchHolo(
    touchActive: MutableState<Boolean>,
    autoHolo: MutableState<Boolean>,
    lastMotionAt: MutableState<Long>,
    touchHoloX: MutableState<Float>,
    touchHoloY: MutableState<Float>
) {
    while (true) {
        val event = awaitPointerEvent()
        val pressed = event.changes.firstOrNull { it.pressed }
        // With no pressed pointer, only touchActive drops and the last position is kept.
        if (pressed == null) {
            touchActive.value = false
            continue
        }
        // Sizes are floored at 1, so a zero-sized area never divides by zero.
        val width = size.width.toFloat().coerceAtLeast(1f)
        val height = size.height.toFloat().coerceAtLeast(1f)
        touchActive.value = true
        autoHolo.value = false
        lastMotionAt.value = System.currentTimeMillis()
        // For example, x = 150 on a width of 300 gives 0.5, clamped to 0.03 to 0.97.
        touchHoloX.value = (pressed.position.x / width).coerceIn(0.03f, 0.97f)
        touchHoloY.value = (pressed.position.y / height).coerceIn(0.03f, 0.97f)
    }
}
