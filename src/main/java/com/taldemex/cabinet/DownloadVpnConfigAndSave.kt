/*
 * Saves one profile row's VPN config, preferring a queued download and falling back to an API
 * fetch that is written locally, while toggling a busy flag and reporting the result in a message.
 */
package com.taldemex.cabinet

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun downloadVpnConfigAndSave(
    context: Context,
    token: String,
    row: JSONObject,
    api: NativeVpnApi,
    busy: MutableState<Boolean>,
    message: MutableState<String>
) {
    busy.value = true
    try {
        val savedPath = try {
            enqueueVpnConfigDownload(context, token, row)
        } catch (downloadError: Exception) {
            // Fall back to fetching the config through the API and saving it locally
            val config = api.downloadVpnConfig(token, row.optInt("id"))
            saveVpnConfig(context, config.fileName, config.content)
        }
        message.value = "Сохранено: $savedPath"
    } catch (exc: Exception) {
        message.value = exc.message ?: "Ошибка скачивания"
    } finally {
        // Cleared in finally, so the busy flag resets whichever path fails.
        busy.value = false
    }
}
