/*
 * Click action that stores this item's string in the shared mode state, which recomposes
 * everything that reads it.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

internal class RemotesModeAction(
    private val item: String,
    private val mode: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        mode.value = item
    }
}
