/*
 * No-argument callback that writes its fixed item into the shared qrFrameStyle state each time it
 * is invoked.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

internal class QrFrameStyleSelection(
    private val item: String,
    private val qrFrameStyle: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        update()
    }

    fun update() {
        qrFrameStyle.value = item
    }
}
