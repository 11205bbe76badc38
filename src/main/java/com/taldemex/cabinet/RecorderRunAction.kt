/*
 * No-argument action that hands its captured macro to the run callback when invoked.
 */
package com.taldemex.cabinet

internal class RecorderRunAction(
    private val onRun: (TvMacro) -> Unit,
    private val macro: TvMacro,
) : () -> Unit {
    override fun invoke() {
        onRun(macro)
    }
}
