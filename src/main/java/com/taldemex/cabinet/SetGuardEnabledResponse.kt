package com.taldemex.cabinet

import org.json.JSONObject

/**
 * Return type is inferred from Spi4kaApi.updateProfileGuard; the body passes through unchanged.
 */
private suspend fun setGuardEnabledResponse(token: String, body: JSONObject) = Spi4kaApi.updateProfileGuard(token, body)
