package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

/**
 * Each call writes the same frame style given at construction.
 */
private class SetQrFrameStyleAction(
    private val item: String,
    private val qrFrameStyleDelegate: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        qrFrameStyleDelegate.value = item
    }
}
