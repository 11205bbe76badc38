package com.taldemex.cabinet

internal class DeviceClick(
    private val onSelectDevice: (RemoteDevice) -> Unit,
    private val device: RemoteDevice
) : () -> Unit {
    /**
     * Always selects the device fixed at construction.
     */
    override fun invoke() {
        onSelectDevice(device)
    }
}
