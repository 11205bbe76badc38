/*
 * Pairs a device name with its address, compared by value.
 */
package com.taldemex.cabinet

internal data class BluetoothRemoteDevice(
    val name: String,
    val address: String
)
