/*
 * Click callback that passes its stored macro to onRunMacro.
 */
package com.taldemex.cabinet

internal class RunMacroAction(
    val onRunMacro: (TvMacro) -> Unit,
    val macro: TvMacro,
) : () -> Unit {
    override fun invoke() {
        onRunMacro(macro)
    }
}
