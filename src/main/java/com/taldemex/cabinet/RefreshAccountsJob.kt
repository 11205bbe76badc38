/*
 * Loads the account list from the API into Compose state; busy stays true until the finally block,
 * and message ends with either a success text or the exception's message.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun refreshAccountsJob(
    api: CuApi,
    token: String,
    busy: MutableState<Boolean>,
    accounts: MutableState<List<JSONObject>>,
    message: MutableState<String>,
) {
    busy.value = true
    try {
        accounts.value = api.accounts(token)
        message.value = "Аккаунты обновлены."
    } catch (e: Exception) {
        message.value = e.message ?: "Ошибка аккаунтов"
    } finally {
        busy.value = false
    }
}
