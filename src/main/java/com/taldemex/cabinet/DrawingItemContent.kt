/*
 * Renders one lazy-list row for a labelled remote key. A tap selects that key as the drawing
 * target, and the row is marked when macroDrawings already has an entry under the key's name.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class DrawingItemContent(
    private val items: List<Pair<String, RemoteKey>>,
    private val macroDrawings: Map<String, Any?>,
    private val drawingTarget: MutableState<RemoteKey?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Keys that already have a drawing are marked with a check sign
        RemoteMiniCommand(
            text = item.first + if (macroDrawings.containsKey(item.second.name)) " ✓"
            else "",
            onClick = { drawingTarget.value = item.second },
        )
    }
}
