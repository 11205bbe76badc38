/*
 * Sets an account's password through the API, then clears the typed password and reloads the
 * account list; busy stays true until the finally block, and message gets the outcome or the
 * exception text.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun setAccountPasswordJob(
    api: CuApi,
    token: String,
    target: String,
    password: String,
    busy: MutableState<Boolean>,
    accountPassword: MutableState<String>,
    accounts: MutableState<List<JSONObject>>,
    message: MutableState<String>,
) {
    busy.value = true
    try {
        api.setAccountPassword(token, target, password)
        // Clear the entered password, then reload the account list
        accountPassword.value = ""
        // If this reload throws, the password is already changed and the field cleared, yet
        // message shows the error instead of success.
        accounts.value = api.accounts(token)
        message.value = "Пароль аккаунта изменен."
    } catch (e: Exception) {
        message.value = e.message ?: "Ошибка аккаунта"
    } finally {
        busy.value = false
    }
}
