/*
 * One-line copy of loginWithCodeUpdatingState: user falls back to an empty object, and a response
 * lacking access_token keeps the previous token.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun loginWithCodeUpdatingStateAlt(session: HubSession, user: MutableState<JSONObject>, token: MutableState<String>, code: String): JSONObject { val result = session.loginByCode(code); user.value = result.optJSONObject("user") ?: JSONObject(); token.value = result.optString("access_token", token.value); return result }
