/*
 * Click handler that writes its fixed item string into the shared platform state.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

class SocialPlatformSelect(
    private val item: String,
    private val platform: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        platform.value = item
    }
}
