/*
 * Renders the macro at a given index of a lazy list as a MacroRow, with its run and delete
 * callbacks bound to that specific macro.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class MacroItemContent(
    private val items: List<TvMacro>,
    private val onRun: (TvMacro) -> Unit,
    private val onDelete: (TvMacro) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        MacroRow(
            item = item,
            onRun = { onRun(item) },
            onDelete = { onDelete(item) },
        )
    }
}
