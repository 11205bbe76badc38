/*
 * Describes one discovered device: its host, separate remote and pairing ports, and optional
 * fields that default to empty.
 */
package com.taldemex.cabinet

data class RemoteDevice(
    val id: String,
    val name: String,
    val host: String,
    val remotePort: Int,
    val pairingPort: Int,
    val transport: DeviceTransport = DeviceTransport.RemoteV2,
    val status: DeviceStatus = DeviceStatus.Found,
    val model: String = "",
    val macAddress: String = "",
    val capabilities: Set<String> = emptySet(),
)
