/*
 * Deletes a client service, replaces the shown list with the one the server returns, and passes
 * null to fillService if the deleted service was selected. busy stays true for the whole call and
 * is reset in finally, even on failure.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// The delete call returns the client's remaining services.
internal suspend fun deleteClientServiceAndRefresh(
    api: CsApi,
    token: String,
    id: Int,
    busy: MutableState<Boolean>,
    services: MutableState<List<JSONObject>>,
    selectedServiceId: MutableIntState,
    message: MutableState<String>,
    fillService: (JSONObject?) -> Unit
) {
    busy.value = true
    try {
        services.value = api.deleteClientService(token, id)
        // Only the deleted id triggers this, so any other selection is kept.
        if (selectedServiceId.intValue == id) {
            fillService(null)
        }
        message.value = "Услуга удалена."
    } catch (e: Exception) {
        // On failure services stays unchanged and the exception message is shown, or a fixed
        // fallback if it has none.
        message.value = e.message ?: "Ошибка удаления услуги"
    } finally {
        busy.value = false
    }
}
