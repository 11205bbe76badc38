/*
 * Signs in with a login and password, then resets cached account data. Loading is switched on for
 * the call and always switched off in finally. The token is stored and published to tokenState
 * last.
 */
package com.taldemex.cabinet

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal suspend fun cabinetLogin(
    login: String,
    password: String,
    prefs: SharedPreferences,
    context: Context,
    loading: MutableState<Boolean>,
    message: MutableState<String?>,
    payload: MutableState<JSONObject?>,
    expenses: MutableState<JSONObject?>,
    serviceTypes: MutableState<List<JSONObject>>,
    tab: MutableState<Tab>,
    tokenState: MutableState<String>,
) {
    loading.value = true
    message.value = null
    try {
        val response = Spi4kaApi.login(login, password)
        val token = authTokenFrom(response)
        // A blank token is thrown as an error so it reaches the catch and is shown as the message
        // instead of being saved.
        if (token.isBlank()) error("Токен не получен")
        // Removes the cached payload, expenses and service types from disk to match the state
        // values cleared below.
        prefs.edit().remove("cache_payload_v1").remove("cache_expenses_v1")
            .remove("cache_service_types_v1")
            .putString("token", token).putString("app_mode", "mobile").apply()
        if (isMobicombBrand()) mobicombSyncAuthToken(context, token)
        clearPlaybackState(context)
        payload.value = null
        expenses.value = null
        serviceTypes.value = emptyList()
        // Switches to the profile tab only when a shared shopping wish is pending. Otherwise the
        // current tab is kept.
        if (ShoppingWishShare.hasPending(context)) tab.value = Tab.Profile
        tokenState.value = token
    } catch (error: Exception) {
        message.value = error.message ?: "Не удалось войти"
    } finally {
        loading.value = false
    }
}
