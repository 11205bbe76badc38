/*
 * Logs in with a code, stores the response's user object (or an empty one) and token into Compose
 * state, and returns the raw response.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun loginWithCodeUpdatingState(
    session: HubSession,
    user: MutableState<JSONObject>,
    token: MutableState<String>,
    code: String,
): JSONObject {
    val result = session.loginByCode(code)
    user.value = result.optJSONObject("user") ?: JSONObject()
    // Keep the current token when the response has none.
    token.value = result.optString("access_token", token.value)
    return result
}
