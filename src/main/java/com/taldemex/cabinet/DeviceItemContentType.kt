package com.taldemex.cabinet

class DeviceItemContentType(
    private val contentType: (RemoteDevice) -> Any?,
    private val devices: List<RemoteDevice>
) : (Int) -> Any? {
    /**
     * A null from contentType passes through; index must be within devices.
     */
    override fun invoke(index: Int): Any? {
        return contentType(devices[index])
    }
}
