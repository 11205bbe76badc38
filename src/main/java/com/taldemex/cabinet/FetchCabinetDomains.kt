/*
 * Asks Spi4kaApi for the cabinet's domains under the given token.
 */
package com.taldemex.cabinet

import org.json.JSONObject

suspend fun fetchCabinetDomains(
    token: String
): JSONObject {

    return Spi4kaApi.cabinetDomains(token)
}
