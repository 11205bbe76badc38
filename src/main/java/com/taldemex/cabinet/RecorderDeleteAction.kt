/*
 * No-argument action that passes its captured macro to the delete callback when invoked.
 */
package com.taldemex.cabinet

internal class RecorderDeleteAction(
    private val onDelete: (TvMacro) -> Unit,
    private val macro: TvMacro,
) : () -> Unit {
    override fun invoke() {
        onDelete(macro)
    }
}
