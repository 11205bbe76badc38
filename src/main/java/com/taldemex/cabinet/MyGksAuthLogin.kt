/*
 * Runs one sign-in attempt. It raises loading, logs in, and reads the profile with the returned
 * token. It then hands the token, display name and login to onAuthSuccess and writes a status or
 * error text into message.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

internal suspend fun runMyGksLogin(
    onAuthSuccess: (token: String, displayName: String, email: String) -> Unit,
    loading: MutableState<Boolean>,
    message: MutableState<String?>,
    login: MutableState<String>,
    password: MutableState<String>
) {
    loading.value = true
    message.value = null
    try {
        val response = RuStoreAuthApi.login(login.value, password.value)
        val accessToken = ruAuthTokenFrom(response)
        // A blank token is thrown as an error, so it follows the same catch path as a network
        // failure and onAuthSuccess is skipped.
        if (accessToken.isBlank()) error("\u0422\u043e\u043a\u0435\u043d \u043d\u0435 \u043f\u043e\u043b\u0443\u0447\u0435\u043d")
        // Falls back to the login response when the profile request fails
        val me = runCatching { RuStoreAuthApi.me(accessToken) }.getOrElse { response }
        val (displayName, profileLogin) = ruProfileFrom(me, login.value)
        onAuthSuccess(accessToken, displayName, profileLogin)
        message.value = "MOBICOM \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d"
    } catch (e: Exception) {
        // Cancellation is rethrown rather than shown as a login error; the finally block still
        // clears loading.
        if (e is CancellationException) throw e
        message.value = e.message ?: "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0432\u043e\u0439\u0442\u0438"
    } finally {
        loading.value = false
    }
}
