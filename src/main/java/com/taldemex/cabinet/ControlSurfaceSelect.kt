/*
 * Click callback that writes its surface into the shared state, which selects that surface for
 * every reader of the state.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

internal class ControlSurfaceSelect(
    val surface: TvControlSurface,
    val controlSurfaceState: MutableState<TvControlSurface>,
) : () -> Unit {
    override fun invoke() {
        controlSurfaceState.value = surface
    }
}
