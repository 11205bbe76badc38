/*
 * Click action that sets positionPickerKey to this item's titleKey, replacing any earlier value or
 * null.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

internal class ProfileScreenPositionPickerAction(
    private val titleKey: String,
    private val positionPickerKey: MutableState<String?>
) : () -> Unit {

    override fun invoke() {

        positionPickerKey.value = titleKey
    }
}
