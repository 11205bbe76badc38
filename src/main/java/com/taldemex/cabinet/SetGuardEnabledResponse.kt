/*
 * Forwards token and body to Spi4kaApi.updateProfileGuard; its return type is inferred from that
 * call.
 */
package com.taldemex.cabinet

import org.json.JSONObject

internal suspend fun setGuardEnabledResponse(token: String, body: JSONObject) = Spi4kaApi.updateProfileGuard(token, body)
