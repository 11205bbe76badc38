/*
 * Asks Spi4kaApi for the VPN security mode of a token, using "millo_vpn".
 */
package com.taldemex.cabinet

import org.json.JSONObject

internal suspend fun requestVpnSecurityMode(token: String): JSONObject {
    return Spi4kaApi.vpnSecurityMode(token, "millo_vpn")
}
