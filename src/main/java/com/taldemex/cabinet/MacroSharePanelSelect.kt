/*
 * Click handler that passes the bound macro's id to the selection callback.
 */
package com.taldemex.cabinet

internal class MacroSharePanelSelect(private val onSelected: (String) -> Unit, private val macro: TvMacro) : Function0<Unit> {
    override operator fun invoke(): Unit = this.onSelected.invoke(this.macro.id)
}
