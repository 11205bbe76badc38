/*
 * Passes token and provider to Spi4kaApi.profileGuardDisconnect, returning its JSONObject
 * unchanged.
 */
package com.taldemex.cabinet

import org.json.JSONObject

internal suspend fun disconnectProviderResponse(token: String, provider: String): JSONObject =
    Spi4kaApi.profileGuardDisconnect(token, provider)
