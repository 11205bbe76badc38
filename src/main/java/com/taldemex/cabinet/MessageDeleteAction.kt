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
    private val msg: JSONObject,
    private val messages: MutableState<List<JSONObject>>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            apiRun(onMessage, reload) {
                // optInt returns 0 when "id" is missing.
                Spi4kaApi.deleteDirectMessage(token, msg.optInt("id"))
                // Runs only after the delete returns, so a thrown error leaves the list unchanged;
                // every entry with this id is removed.
                messages.value = messages.value.filterNot { it.optInt("id") == msg.optInt("id") }
                "Сообщение удалено"
            }
        }
    }
}
