/*
 * Puts a fixed inner style string into a shared Compose state each time this no-argument callback
 * is invoked.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

private class SetQrInnerStyleAction(
    private val item: String,
    private val qrInnerStyle: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        qrInnerStyle.value = item
    }
}
