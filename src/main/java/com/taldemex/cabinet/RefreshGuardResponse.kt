/*
 * Returns whatever Spi4kaApi.profileGuardState gives for token, suspending until it completes.
 */
package com.taldemex.cabinet

import org.json.JSONObject

internal suspend fun refreshGuardResponse(token: String): JSONObject = Spi4kaApi.profileGuardState(token)
