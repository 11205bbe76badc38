/*
 * Click handler that passes the pair's RemoteKey to onAddStep and ignores the pair's first string.
 */
package com.taldemex.cabinet

internal class MacroEditorAddStepClick(
    private val onAddStep: (RemoteKey) -> Unit,
    private val item: Pair<String, RemoteKey>
) : () -> Unit {
    override fun invoke() {
        val (_, key) = item
        onAddStep(key)
    }
}
