/*
 * A no-argument callback for a direct message: it moves the message to the local spam store,
 * reloads the spam id set so the observed state matches that store, and starts a background report
 * to the server. The confirmation text goes to onMessage at once, without waiting for the report.
 */
package com.taldemex.cabinet

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class DirectMessageSpamAction(
    private val context: Context,
    private val messageId: Int,
    private val senderLabel: String,
    private val threat: MyGksThreatVerdict,
    private val scope: CoroutineScope,
    private val onMessage: (String) -> Unit,
    private val spamMessageIds: MutableState<Set<Int>>,
    private val token: String,
    private val bodyText: String,
) : () -> Unit {
    override fun invoke() {
        myGksMoveMessageToSpam(context, messageId, senderLabel, threat)
        // The set is read back from storage after the move rather than edited in place, so it
        // reflects whatever the move actually saved.
        spamMessageIds.value = myGksSpamMessageIds(context)
        // Report to the server in the background; failures are ignored.
        scope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    // The sender is cut to 120 characters and the body to 900, so the server
                    // receives only a bounded sample of long messages.
                    Spi4kaApi.profileGuardReport(
                        token,
                        JSONObject()
                            .put("source", "bagagwa_direct_message")
                            .put("message_id", messageId)
                            .put("sender", senderLabel.take(120))
                            .put("blocked", true)
                            .put("reason", threat.reason)
                            .put("score", threat.score)
                            .put("sample", bodyText.take(900))
                            .put("action", "move_to_spam"),
                    )
                }
            }
        }
        onMessage("Сообщение и отправитель добавлены в спам")
    }
}
