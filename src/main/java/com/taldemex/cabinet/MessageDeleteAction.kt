/*
 * A no-argument callback that deletes one direct message on the server inside apiRun, handing it
 * onMessage and reload; the block's result is the confirmation text.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class MessageDeleteAction(
    private val scope: CoroutineScope,
    private val onMessage: (String) -> Unit,
    private val reload: () -> Unit,
    private val token: String,
    private val message: JSONObject,
    private val messages: MutableState<List<JSONObject>>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            apiRun(onMessage, reload) {
                Spi4kaApi.deleteDirectMessage(token, message.optInt("id"))
                // This runs only after the delete call returns, so a throwing call leaves the list
                // unchanged.
                messages.value = messages.value.filterNot { it.optInt("id") == message.optInt("id") }
                "Сообщение удалено"
            }
        }
    }
}
