package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

/**
 * Each call writes the same inner style given at construction.
 */
private class SetQrInnerStyleAction(
    private val item: String,
    private val qrInnerStyleDelegate: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        qrInnerStyleDelegate.value = item
    }
}
