/*
 * Ways to reach a device, each with a readable label.
 */
package com.taldemex.cabinet

enum class DeviceTransport(val label: String) {
    RemoteV2("Android TV Remote Service"),
    Bluetooth("Bluetooth")
}
