/*
 * Sends a macro, tagged with its target, through onShareMacro. The outcome is written into status
 * and passed on to onMessage.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class ShareMacroAction(
    private val onShareMacro: suspend (String, JSONObject) -> Unit,
    private val target: String,
    private val macro: TvMacro,
    private val onMessage: (String) -> Unit,
    private val status: MutableState<String>
) {
    suspend fun send(scope: CoroutineScope) {
        // An exception from toJson, put or onShareMacro lands in onFailure instead of propagating.
        runCatching {
            val payload = macro.toJson()
                .put("target", target)
            onShareMacro(target, payload)
        }.onSuccess {
            status.value = "Макрос отправлен через сервер"
            onMessage(status.value)
        }.onFailure { error ->
            status.value = error.message ?: "Сервер не принял макрос"
            onMessage(status.value)
        }
    }
}
