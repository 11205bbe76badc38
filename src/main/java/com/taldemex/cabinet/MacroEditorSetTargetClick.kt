/*
 * Click handler that stores the pair's RemoteKey in drawingTarget and ignores the pair's first
 * string.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

internal class MacroEditorSetTargetClick(
    private val item: Pair<String, RemoteKey>,
    private val drawingTarget: MutableState<RemoteKey?>
) : () -> Unit {
    override fun invoke() {
        val (_, key) = item
        // This replaces any earlier target, and composables reading drawingTarget recompose with
        // the new key.
        drawingTarget.value = key
    }
}
