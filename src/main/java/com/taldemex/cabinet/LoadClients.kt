/*
 * Reloads the client list filtered by the current clientQuery text, replacing clients wholesale
 * while busy is set for the request.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun loadClients(
    api: BgwApi,
    token: String,
    onUnauthorized: () -> Unit,
    busy: MutableState<Boolean>,
    clientQuery: MutableState<String>,
    clients: MutableState<List<JSONObject>>,
    message: MutableState<String>,
) {
    busy.value = true
    try {
        // On failure clients keeps its previous contents and only message changes.
        clients.value = api.clients(token, clientQuery.value)
        message.value = "Клиенты обновлены."
    } catch (e: Exception) {
        message.value = bgwErrorMessage(e, "Ошибка клиентов", onUnauthorized)
    } finally {
        busy.value = false
    }
}
