/*
 * Passes token and provider to Spi4kaApi.profileGuardConnectUrl, returning its JSONObject as is.
 */
package com.taldemex.cabinet

import org.json.JSONObject

internal suspend fun connectProviderResponse(token: String, provider: String): JSONObject =
    Spi4kaApi.profileGuardConnectUrl(token, provider)
