/*
 * Registers a cabinet account through Spi4kaApi and, on success, moves the Compose state into a
 * signed-in session. It shows loading and clears the message, registers, and falls back to a login
 * if no token came back. It then stores the token, wipes cached data and resets in-memory lists
 * before picking a tab. Any exception becomes the shown message, and finally always clears
 * loading.
 */
package com.taldemex.cabinet

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun cabinetAppRegister(
    phone: String,
    email: String,
    firstName: String,
    lastName: String,
    regPassword: String,
    regPasswordConfirm: String,
    captchaToken: String,
    captchaAnswer: String,
    prefs: SharedPreferences,
    context: Context,
    loading: MutableState<Boolean>,
    message: MutableState<String?>,
    payload: MutableState<JSONObject?>,
    expenses: MutableState<JSONObject?>,
    serviceTypes: MutableState<List<JSONObject>>,
    token: MutableState<String>,
    tab: MutableState<Tab>
) {
    loading.value = true
    message.value = null
    try {
        var result = Spi4kaApi.register(
            phone,
            email,
            firstName,
            lastName,
            regPassword,
            regPasswordConfirm,
            captchaToken,
            captchaAnswer
        )
        var authToken = authTokenFrom(result)
        // No token in the registration response: log in by phone, then by e-mail
        if (authToken.isBlank()) {
            // If the phone login throws, the e-mail login is tried; an exception from that second
            // attempt goes to the catch below.
            result = runCatching {
                Spi4kaApi.login(phone, regPassword)
            }.getOrElse {
                Spi4kaApi.login(email, regPassword)
            }
            authToken = authTokenFrom(result)
        }
        // A blank token after all attempts becomes an error, so the user sees this text instead of
        // an empty session.
        if (authToken.isBlank()) error("Токен не получен")
        // Dropping the cached payload, expenses and service types keeps data from a previous
        // account from showing under the new token.
        prefs.edit()
            .remove("cache_payload_v1")
            .remove("cache_expenses_v1")
            .remove("cache_service_types_v1")
            .putString("token", authToken)
            .putString("app_mode", "mobile")
            .apply()
        if (isMobicombBrand()) mobicombSyncAuthToken(context, authToken)
        clearPlaybackState(context)
        payload.value = null
        expenses.value = null
        serviceTypes.value = emptyList()
        token.value = authToken
        // A pending shared wish sends the user to Profile instead of Home.
        tab.value = if (ShoppingWishShare.hasPending(context)) Tab.Profile else Tab.Home
        message.value = "Кабинет открыт"
    } catch (exc: Exception) {
        message.value = exc.message ?: "Не удалось создать регистрацию"
    } finally {
        loading.value = false
    }
}
