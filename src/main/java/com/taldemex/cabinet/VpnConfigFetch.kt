/*
 * Loads the VPN configuration text for token, turning any thrown error into a failed Result.
 */
package com.taldemex.cabinet

internal suspend fun fetchVpnConfig(token: String): Result<String> {
    return runCatching { Spi4kaApi.vpnConfig(token) }
}
