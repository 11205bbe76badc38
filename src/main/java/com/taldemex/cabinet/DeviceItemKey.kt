package com.taldemex.cabinet

class DeviceItemKey(
    private val deviceKey: (RemoteDevice) -> Any,
    private val devices: List<RemoteDevice>
) : (Int) -> Any {
    /**
     * Index must be within devices; the key is whatever deviceKey returns.
     */
    override fun invoke(index: Int): Any {
        return deviceKey(devices[index])
    }
}
