/*
 * Item renderer for a lazy list of devices. It takes the device at the given index, marks it
 * selected when it matches the selected device, and shows it in a card whose click reports that
 * device.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Renders each discovered device row with its selected and onClick.
 */

public class DeviceItemContent(
    private val items: List<RemoteDevice>,
    private val selectedDevice: RemoteDevice?,
    private val onSelectDevice: (RemoteDevice) -> Unit,
) {
    public @Composable operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val device = items[index]
        // Matching uses sameRemoteDevice rather than equality, and a null selection leaves every
        // row unselected.
        val selected = selectedDevice != null && sameRemoteDevice(selectedDevice, device)
        // Keyed on the callback and the device, so the same lambda is reused until either one
        // changes.
        val onClick = remember(onSelectDevice, device) {
            { onSelectDevice(device) }
        }
        DeviceFoundCard(device = device, selected = selected, onClick = onClick)
    }
}
