/*
 * Puts a fixed frame style string into a shared Compose state each time this no-argument callback
 * is invoked.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

private class SetQrFrameStyleAction(
    private val item: String,
    private val qrFrameStyle: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        qrFrameStyle.value = item
    }
}
