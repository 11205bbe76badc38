/*
 * Click handler that hands its fixed macro to onDelete each time it is invoked.
 */
package com.taldemex.cabinet

internal class MacroEditorDeleteClick(
    private val onDelete: (TvMacro) -> Unit,
    private val macro: TvMacro
) : () -> Unit {
    override fun invoke() {
        onDelete(macro)
    }
}
