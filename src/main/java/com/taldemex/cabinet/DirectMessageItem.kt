/*
 * Renders one chat message from a JSON list as a Compose bubble. Bubbles for the user's own
 * messages (is_mine) sit on the right, and others sit on the left. The constructor holds the
 * message list, the conversation partner object, shared mutable states and callbacks, and a lazy
 * list calls invoke once per index. Each call builds a threat verdict from the body text and a
 * sender label. It then shows one of three bodies: a spam notice, a blocked-phishing notice with
 * spam and report buttons, or the plain text. Own messages also get a delete link.
 */
package com.taldemex.cabinet

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Reading spamMessageIds.value during composition subscribes this item to that set, so it
 * recomposes when the set changes. messages and threatReport are only handed on to the action
 * objects.
 */
class DirectMessageItem(
    private val items: List<JSONObject>,
    private val target: JSONObject,
    private val spamMessageIds: MutableState<Set<Int>>,
    private val coroutineScope: CoroutineScope,
    private val onMessage: (String) -> Unit,
    private val reload: () -> Unit,
    private val token: String,
    private val messages: MutableState<List<JSONObject>>,
    private val context: Context,
    private val threatReport: MutableState<MyGksReportDialogData?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
                // index must be a valid index of items, or List.get throws.
                val message = items[index]
                // optInt gives 0 when "id" is missing or not numeric, so all such messages share
                // id 0 for the spam check and the remember keys.
                val messageId = message.optInt("id")
                val text = message.optString("body")
                // Tries display_name, then client_code, then a fixed label. ifBlank also catches
                // the empty string optString returns for a missing key. For example,
                // {"display_name":" ","client_code":"A7"} yields "A7".
                val senderLabel = target.optString("display_name").ifBlank { target.optString("client_code").ifBlank { "unknown sender" } }
                val verdict = myGksMessageThreatVerdict(text, senderLabel)
                val isSpam = spamMessageIds.value.contains(messageId)
                // optBoolean treats a missing is_mine as false, so such messages are laid out as
                // incoming.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = if (message.optBoolean("is_mine")) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // The border is red only for incoming messages that are spam or blocked. Own
                    // messages always get a transparent border, even when their id is in the spam
                    // set.
                    Column(
                        Modifier.widthIn(max = 280.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(
                                when {
                                    // Order matters here. Spam is tested first, so a message that
                                    // is both spam and blocked gets the 0.13 tint. A blocked
                                    // verdict tints only incoming messages, and own messages fall
                                    // through to gold.
                                    isSpam -> Red.copy(alpha = 0.13f)
                                    verdict.blocked && !message.optBoolean("is_mine") -> Red.copy(alpha = 0.18f)
                                    message.optBoolean("is_mine") -> Gold.copy(alpha = 0.18f)
                                    else -> Color.White.copy(alpha = 0.06f)
                                }
                            )
                            .border(1.dp, if ((!isSpam && !verdict.blocked) || message.optBoolean("is_mine")) Color.Transparent else Red.copy(alpha = 0.42f), RoundedCornerShape(16.dp))
                            .padding(9.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Uses the same priority as the background, so the spam notice replaces
                        // the text even for own messages.
                        if (isSpam) {
                            Text("Сообщение перемещено в спам", color = Red, fontSize = 12.sp, fontWeight = FontWeight.Black)
                            Text(verdict.reason, Modifier.padding(top = 3.dp), color = TextSoft, fontSize = 10.sp, lineHeight = 13.sp)
                        } else if (verdict.blocked && !message.optBoolean("is_mine")) {
                            // This branch is reached only for incoming messages that the verdict
                            // blocks and that are not already in the spam set.
                            Text("DEF заблокировал фишинг", color = Red, fontSize = 12.sp, fontWeight = FontWeight.Black)
                            Text(verdict.reason, Modifier.padding(top = 3.dp), color = TextSoft, fontSize = 10.sp, lineHeight = 13.sp)
                            Row(Modifier.padding(top = 7.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                                // remember keeps one action instance across recompositions and
                                // builds a new one only when a listed key changes, such as a new
                                // messageId or token.
                                SmallButton("В спам", null, true, onClick = remember(context, messageId, senderLabel, verdict, spamMessageIds, coroutineScope, token, text, onMessage) {
                                    DirectMessageSpamAction(
                                        context = context,
                                        messageId = messageId,
                                        senderLabel = senderLabel,
                                        threat = verdict,
                                        scope = coroutineScope,
                                        onMessage = onMessage,
                                        spamMessageIds = spamMessageIds,
                                        token = token,
                                        bodyText = text
                                    )
                                })
                                // Keyed on verdict alone, so the report action is rebuilt only
                                // when the verdict changes.
                                SmallButton("Отчёт", null, true, onClick = remember(verdict) { ThreatReportAction(verdict, threatReport) })
                            }
                        } else {
                            // Own messages reach this branch even with a blocked verdict, so their
                            // text is always shown as written.
                            Text(text, color = TextMain, fontSize = 12.sp, lineHeight = 16.sp)
                        }
                        // This sits outside the three-way branch, so an own message in the spam
                        // set shows both the spam notice and the delete link.
                        if (message.optBoolean("is_mine")) {
                            Text("удалить", Modifier.clickable(onClick = remember(coroutineScope, onMessage, reload, token, message, messages) { MessageDeleteAction(coroutineScope, onMessage, reload, token, message, messages) }), color = TextMuted, fontSize = 9.sp)
                        }
                    }
                }
    }
}
