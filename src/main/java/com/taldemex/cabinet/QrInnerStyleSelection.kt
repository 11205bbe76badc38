/*
 * Reusable click callback that writes its fixed item into the shared inner-style state.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

internal class QrInnerStyleSelection(
    private val item: String,
    private val qrInnerStyle: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        qrInnerStyle.value = item
    }
}
