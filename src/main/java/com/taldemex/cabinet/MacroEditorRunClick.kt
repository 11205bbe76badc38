/*
 * Click handler that hands its fixed macro to onRun each time it is invoked.
 */
package com.taldemex.cabinet

internal class MacroEditorRunClick(
    private val onRun: (TvMacro) -> Unit,
    private val macro: TvMacro
) : () -> Unit {
    override fun invoke() {
        onRun(macro)
    }
}
