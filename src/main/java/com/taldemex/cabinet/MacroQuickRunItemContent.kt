/*
 * Item renderer for a lazy list of macros. It takes the macro at the given index and shows a 128
 * dp button, always enabled and labelled with the macro's name. A click hands that macro to
 * onRunMacro through RunMacroAction.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Renders each macro button with its name and onRunMacro click handler.
 */

public class MacroQuickRunItemContent(
    private val items: List<TvMacro>,
    private val onRunMacro: (TvMacro) -> Unit,
) {
    public @Composable operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val macro = items[index]
        // Remembered per callback and macro, so the button receives the same action object across
        // recompositions until either one changes.
        val onClick = remember(onRunMacro, macro) {
            RunMacroAction(onRunMacro = onRunMacro, macro = macro)
        }
        RemoteActionButton(
            label = macro.name, 
            onClick = onClick, 
            modifier = Modifier.width(128.dp), 
            enabled = true
        )
    }
}
