/*
 * Deletes the service request named by the row's id in a new coroutine on the given scope. The
 * call runs inside apiRun, together with the message and reload callbacks.
 */
package com.taldemex.cabinet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class ServicesDeleteAction(
    private val row: JSONObject,
    private val scope: CoroutineScope,
    private val onMessage: (String) -> Unit,
    private val reload: () -> Unit,
    private val token: String,
) : () -> Unit {
    override fun invoke() {
        val id = row.optInt("id")
        // optInt gives 0 for a missing or non-numeric id, so such a row makes this action do
        // nothing.
        if (id > 0) {
            scope.launch {
                apiRun(onMessage, reload) {
                    Spi4kaApi.deleteServiceRequest(token, id)
                    "Заявка удалена"
                }
            }
        }
    }
}
