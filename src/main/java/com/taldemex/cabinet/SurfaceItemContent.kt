/*
 * Item renderer for a lazy list of control surface chips. Each chip reads the shared state to show
 * whether it is selected. When clicked, it writes its own surface back through
 * ControlSurfaceSelect, which deselects the previously selected chip.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Renders each control surface chip.
 */

public class SurfaceItemContent(
    private val items: List<TvControlSurface>,
    private val controlSurfaceState: MutableState<TvControlSurface>,
) {
    public @Composable operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val surface = items[index]
        // Reading value here makes the item recompose whenever the selection changes.
        val selected = controlSurfaceState.value == surface
        val modifier = Modifier.width(84.dp).height(36.dp)
        // Keyed only on the ordinal, so the callback is rebuilt when the surface at this index
        // changes, but not when a different state object is passed in.
        val onClick = remember(surface.ordinal) {
            ControlSurfaceSelect(surface = surface, controlSurfaceState = controlSurfaceState)
        }
        RemoteChip(
            text = surface.title, 
            selected = selected, 
            modifier = modifier, 
            onClick = onClick
        )
    }
}
