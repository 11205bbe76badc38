/*
 * Builds a local backup, sends it inside a copy of the player settings, and returns a
 * confirmation.
 */
package com.taldemex.cabinet

import android.content.Context

import org.json.JSONObject

suspend fun sendLocalBackup(context: Context, playerSettings: JSONObject, token: String): String {
    val backup = buildMyGksLocalBackup(context, playerSettings)
    // Parsing the JSON text makes a separate object, so the caller's playerSettings never gains
    // local_data_backup.
    val payload = JSONObject(playerSettings.toString()).put("local_data_backup", backup)
    Spi4kaApi.playerSettings(token, payload)
    return "Локальная копия отправлена на сервер"
}
