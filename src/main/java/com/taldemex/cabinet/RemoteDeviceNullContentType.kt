package com.taldemex.cabinet

// Default content type: no type for any device item.
object RemoteDeviceNullContentType : (RemoteDevice) -> Nothing? {

    /**
     * Nothing? admits only null, so every device maps to null.
     */
    override fun invoke(item: RemoteDevice): Nothing? {
        return null
    }
}
