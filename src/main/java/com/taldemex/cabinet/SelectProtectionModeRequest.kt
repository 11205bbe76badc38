/*
 * Fetches the security mode for a token through Spi4kaApi with the fixed argument "millo_vpn".
 */
package com.taldemex.cabinet

import org.json.JSONObject

internal suspend fun requestSelectProtectionModeSecurity(token: String): JSONObject {
    return Spi4kaApi.vpnSecurityMode(token, "millo_vpn")
}
