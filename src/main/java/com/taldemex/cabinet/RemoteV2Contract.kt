/*
 * Default ports and DNS-SD service types for the remote and pairing channels.
 */
package com.taldemex.cabinet

object RemoteV2Contract {
    const val DefaultRemotePort = 6466
    const val DefaultPairingPort = 6467
    const val ServiceType = "_androidtvremote2._tcp."
    const val PairingServiceType = "_androidtvremote._tcp."
}
