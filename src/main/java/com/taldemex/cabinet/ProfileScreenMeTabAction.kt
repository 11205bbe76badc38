/*
 * Click action that switches the profile screen's meTab state to the fixed tab string.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

internal class ProfileScreenMeTabAction(
    private val tab: String,
    private val meTab: MutableState<String>
) : () -> Unit {

    override fun invoke() {

        meTab.value = tab
    }
}
