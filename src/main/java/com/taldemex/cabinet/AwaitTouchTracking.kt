/*
 * Refreshes the activity timestamp on each pointer event, looping until the coroutine is
 * cancelled.
 */
package com.taldemex.cabinet

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

private suspend fun AwaitPointerEventScope.trackTouches(security: AdminLocalSecurity) {
    while (true) {
        awaitPointerEvent()
        security.touch()
    }
}
