/*
 * Sends serverModeAfterStart to Spi4kaApi and returns its JSON reply; errors propagate to the
 * caller.
 */
package com.taldemex.cabinet

import org.json.JSONObject

internal suspend fun fetchVpnSecurityMode(token: String, serverModeAfterStart: String): JSONObject {
    return Spi4kaApi.vpnSecurityMode(token, serverModeAfterStart)
}
