/*
 * Saves a row's VPN config, first through enqueueVpnConfigDownload and, if that throws, by
 * fetching it through the API and writing it with saveVpnConfig; busy is held for the whole
 * attempt, and the outcome goes to message.
 */
package com.taldemex.cabinet

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun vpnConfigDownload(context: Context, token: String, row: JSONObject, api: NativeVpnApi, busy: MutableState<Boolean>, message: MutableState<String>) {
    busy.value = true
    try {
        val saved = try {
            enqueueVpnConfigDownload(context, token, row)
        } catch (e: Exception) {
            // Fall back to fetching the config through the API and saving it locally
            val config = api.downloadVpnConfig(token, row.optInt("id"))
            saveVpnConfig(context, config.fileName, config.content)
        }
        message.value = "Сохранено: $saved"
    } catch (exc: Exception) {
        message.value = exc.message ?: "Ошибка скачивания"
    } finally {
        busy.value = false
    }
}
