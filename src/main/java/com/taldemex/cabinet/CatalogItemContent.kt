/*
 * Renders the lazy-list row at a given index as a phone-device card, selected when its id equals
 * selectedId.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class CatalogItemContent(
    private val items: List<PhoneDevice>,
    private val selectedId: String,
    private val months: Int,
    private val firstPlan: PhonePlan,
    private val connectionType: ConnectionOption,
    private val onSelect: (String) -> Unit
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val device = items[index]
        val selected = device.id == selectedId
        // Keyed on onSelect and device, so the same click lambda is reused across recompositions
        // until either changes.
        val onClick = remember(onSelect, device) { { onSelect(device.id) } }

        PhoneDeviceCard(
            device,
            selected,
            months,
            firstPlan,
            connectionType,
            onClick
        )
    }
}
