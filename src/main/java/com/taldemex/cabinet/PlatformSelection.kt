/*
 * Reusable click callback that writes its fixed item into the shared platform state.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

internal class PlatformSelection(
    private val item: String,
    private val platform: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        platform.value = item
    }
}
