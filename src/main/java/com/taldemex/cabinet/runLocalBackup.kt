/*
 * Passes sendLocalBackup as the block to apiRun, together with the caller's message and reload
 * callbacks.
 */
package com.taldemex.cabinet

import android.content.Context

import org.json.JSONObject

suspend fun runLocalBackup(
    onMessage: (String) -> Unit,
    reload: () -> Unit,
    context: Context,
    playerSettings: JSONObject,
    token: String
) = apiRun(onMessage, reload) {
    sendLocalBackup(context, playerSettings, token)
}
