/*
 * Puts one device into a chosen audio module slot, saves the updated slot list through the
 * callback, then reports the change with the target TV slot's label.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState

internal class BluetoothAudioPanelAssignDevice(
    private val devices: List<BluetoothRemoteDevice?>,
    private val onSaveDevices: (List<BluetoothRemoteDevice?>) -> Unit,
    private val onMessage: (String) -> Unit,
    private val selectedSlot: Int,
    private val device: BluetoothRemoteDevice,
    private val targetTvSlot: MutableIntState,
    private val tvSlotNames: List<String>,
    private val tvSlots: List<RemoteDevice>
) : () -> Unit {
    override fun invoke() {
        // toMutableList makes a fresh copy, so the caller's devices list is left as it was.
        val list = devices.toMutableList()
        // Pad with empty slots so that every one of the five modules can be assigned
        while (list.size < BluetoothAudioPanel.MODULE_COUNT) {
            list.add(null)
        }
        // selectedSlot must be below the padded size; any device already in that slot is
        // overwritten.
        list[selectedSlot] = device
        // take drops entries past MODULE_COUNT when the incoming list was longer.
        onSaveDevices(list.take(BluetoothAudioPanel.MODULE_COUNT))
        // Slots are shown 1-based, so selectedSlot 0 appears as "Audio module 1".
        onMessage("Audio module ${selectedSlot + 1}: ${device.name} -> ${BluetoothAudioPanel.tvSlotLabel(tvSlotNames, tvSlots, BluetoothAudioPanel.getTargetTvSlot(targetTvSlot))}")
    }
}
