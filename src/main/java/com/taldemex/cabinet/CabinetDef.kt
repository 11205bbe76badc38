/*
 * Builds the DEF tab: a PIN gate that unlocks the tab for as long as it stays composed, then a
 * list of the profile guard's switch, its providers, the direct-message threads, the threat
 * reports, PIN settings and models. A LaunchedEffect first reads and clears any provider sign-in
 * result left in the my_gks_def_oauth prefs, then loads the guard state and the threads. Most
 * buttons run their server call inside apiRun and pass reloadGuard, which bumps guardTick so the
 * effect loads again. Opening a thread swaps the list for DefMessages, which checks outgoing text
 * with myGksMessageThreatVerdict before sending. The threatReport state is shared by the message
 * view and MyGksReportDialog, so setting it anywhere opens the dialog.
 */
package com.taldemex.cabinet

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The report dialog of DEF: the verdict, and a button that sends it to the profile guard. */
@Composable
internal fun MyGksReportDialog(token: String, report: MutableState<MyGksReportDialogData?>, onMessage: (String) -> Unit) {
    // The scope outlives the dialog, so the report still goes out after the dialog closes.
    val scope = rememberCoroutineScope()
    // A null report means no dialog; every button and the dismiss close it by writing null back
    // into the shared state.
    val data = report.value ?: return
    AlertDialog(
        onDismissRequest = { report.value = null },
        containerColor = CabinetCard,
        title = { Text("Отчёт DEF: ${data.subject}", color = TextMain, fontWeight = FontWeight.Black) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // A blocked verdict is labelled a threat and drawn in Red; any other verdict is
                // labelled a risk in the soft colour, both with the same score, e.g. score 72 with
                // blocked true reads "Угроза: 72 из 100".
                Text(if (data.threat.blocked) "Угроза: ${data.threat.score} из 100" else "Риск: ${data.threat.score} из 100", color = if (data.threat.blocked) Red else TextSoft, fontWeight = FontWeight.Bold)
                Text(data.threat.reason, color = TextSoft, fontSize = 12.sp)
                // The sample is cut to its first 300 characters, so a long message keeps the
                // dialog short; a blank sample shows no line at all.
                if (data.sample.isNotBlank()) Text(data.sample.take(300), color = TextMuted, fontSize = 11.sp)
            }
        },
        confirmButton = {
            TextButton(onClick = {
                report.value = null
                scope.launch {
                    // The dialog is already closed when this runs; apiRun gets an empty reload,
                    // and the block ends with the success text.
                    apiRun(onMessage, {}) {
                        sendDefReportResponse(token, myGksReportBody(data))
                        "Отчёт отправлен в DEF"
                    }
                }
            }) { Text("Отправить отчёт", color = Gold, fontWeight = FontWeight.Black) }
        },
        dismissButton = { TextButton(onClick = { report.value = null }) { Text("Закрыть", color = TextSoft) } },
    )
}

/** The DEF tab: the PIN, then the profile guard, its providers and reports, the messages through the shield. */
@Composable
internal fun CabinetDef(token: String, onMessage: (String) -> Unit) {
    val context = LocalContext.current
    // unlocked lives only in remember, so each time CabinetDef leaves the composition and comes
    // back the PIN is asked again; nothing of it is stored.
    val unlocked = remember { mutableStateOf(false) }
    if (!unlocked.value) {
        DefPinGate(context, onMessage) { unlocked.value = true }
        // Returning before the other remember calls keeps the guard state, the threads and the
        // load effect from starting until the PIN is accepted.
        return
    }
    val scope = rememberCoroutineScope()
    val guard = remember { mutableStateOf(JSONObject()) }
    val guardTick = remember { mutableStateOf(0) }
    // Bumping guardTick is how the effect below reloads for the same token; the lambda is
    // remembered so every row and apiRun call gets the same instance.
    val reloadGuard: () -> Unit = remember { { guardTick.value++ } }
    val threatReport = remember { mutableStateOf<MyGksReportDialogData?>(null) }
    val openThread = remember { mutableStateOf<JSONObject?>(null) }
    val threads = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // The effect restarts on a new token, on each reloadGuard, and whenever
    // DefOAuthReturnState.tick changes, which is how a finished provider sign-in refreshes the
    // tab.
    LaunchedEffect(token, guardTick.value, DefOAuthReturnState.tick) {
        // A provider connection came back through the app link (AuthReturns.kt).
        val returned = context.getSharedPreferences("my_gks_def_oauth", Context.MODE_PRIVATE)
        // A missing key gives null, which orEmpty turns into an empty text, so the isNotBlank test
        // below is what tells whether a sign-in result is waiting.
        val provider = returned.getString("provider", "").orEmpty()
        val status = returned.getString("status", "").orEmpty()
        if (provider.isNotBlank()) {
            // The note is cleared before the message is shown, so a later restart of the effect
            // does not announce the same result twice.
            returned.edit().clear().apply()
            onMessage("DEF: $provider — ${status.ifBlank { "вход завершён" }}")
        }
        // The guard state loads first; if that call throws, the threads are not fetched and the
        // previous lists stay on screen.
        try {
            guard.value = refreshGuardResponse(token)
            threads.value = Spi4kaApi.directThreads(token).arr("items").objects()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            onMessage(e.message ?: "DEF не загрузился")
        }
    }

    // An open thread replaces the whole tab; the report dialog is composed here as well, because
    // this return skips the one at the end.
    openThread.value?.let { target ->
        DefMessages(token, target, threatReport, onMessage, reloadGuard) { openThread.value = null }
        MyGksReportDialog(token, threatReport, onMessage)
        return
    }
    val state = guard.value
    LazyColumn(Modifier.padding(horizontal = 14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Row(Modifier.fillMaxWidth().padding(top = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("DEF: защита профиля", color = TextMain, fontSize = 22.sp, fontWeight = FontWeight.Black)
                    Text(if (state.optBoolean("enabled")) "Защита включена" else "Защита выключена", color = TextSoft, fontSize = 12.sp)
                }
                // The switch has no state of its own: it shows the enabled flag of the last loaded
                // guard, so it only moves once a server answer lands in guard.value.
                Switch(checked = state.optBoolean("enabled"), onCheckedChange = { on ->
                    scope.launch {
                        apiRun(onMessage, reloadGuard) {
                            // The toggle's answer replaces the guard state at once; apiRun is also
                            // given reloadGuard, which loads the guard again.
                            guard.value = setGuardEnabledResponse(token, JSONObject().put("enabled", on))
                            if (on) "DEF включён" else "DEF выключен"
                        }
                    }
                })
            }
        }
        // Rows are indexed into the providers array in its server order, and each row gets its own
        // provider object.
        items(state.arr("providers").objects().size) { i ->
            val provider = state.arr("providers").objects()[i]
            DefProviderRow(token, provider, onMessage, reloadGuard)
        }
        defSection("Сообщения") {
            if (threads.value.isEmpty()) Text("Сообщений пока нет.", color = TextSoft, fontSize = 12.sp)
            // Each thread row stores its thread in openThread, which the check above turns into
            // the message view on the next recomposition.
            threads.value.forEach { thread ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // A thread without a display name is labelled by its client code.
                    Text(thread.optString("display_name").ifBlank { thread.optString("client_code") }, Modifier.weight(1f), color = TextMain, fontSize = 13.sp)
                    SmallButton("Открыть") { openThread.value = thread }
                }
            }
        }
        defSection("Отчёты об угрозах") {
            val reports = state.arr("reports").objects()
            if (reports.isEmpty()) Text("Отчётов пока нет.", color = TextSoft, fontSize = 12.sp)
            // Only the array's last ten reports are listed, in reverse order; with 25 reports,
            // entries 25 down to 16 appear.
            reports.takeLast(10).reversed().forEach { report ->
                Text("${report.optString("action")}: ${report.optString("reason")}", color = if (report.optBoolean("blocked")) Red else TextSoft, fontSize = 12.sp)
            }
        }
        // The settings and the gate both go through DefAuthPinStore, so a PIN saved here is the
        // one the gate checks the next time the tab opens.
        defSection("PIN DEF") { DefPinSettings(context, onMessage) }
        defSection("Модели") { DefModels() }
    }
    // The dialog follows the list, so it appears over the list whenever a report is set.
    MyGksReportDialog(token, threatReport, onMessage)
}

/**
 * Each section is a single lazy item: a rounded card with a gold title above the given content, so
 * the whole section scrolls as one block.
 */
private fun LazyListScope.defSection(title: String, content: @Composable () -> Unit) {
    item {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(CabinetCard).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(title, color = Gold, fontSize = 13.sp, fontWeight = FontWeight.Black)
            content()
        }
    }
}

/** The DEF models list (ComposableSingletonsMainActivity defModelsList). */
@Composable
private fun DefModels() = ComposableSingletonsMainActivity.defModelsList()

@Composable
private fun DefProviderRow(token: String, provider: JSONObject, onMessage: (String) -> Unit, reloadGuard: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The provider key is what the connect, disconnect and Gmail calls send; the title only labels
    // the row and falls back to the key.
    val key = provider.optString("provider")
    val title = provider.optString("title").ifBlank { key }
    val connected = provider.optBoolean("connected")
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(CabinetCard).padding(12.dp)) {
        Text(title, color = TextMain, fontWeight = FontWeight.Black)
        Text(if (connected) "Подключён: ${provider.optString("account")}" else "Не подключён", color = TextSoft, fontSize = 12.sp)
        Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            if (connected) {
                SmallButton("Отключить") {
                    scope.launch {
                        apiRun(onMessage, reloadGuard) {
                            // After disconnecting, reloadGuard loads the guard again, so the row
                            // switches to its not-connected form from the server's answer.
                            disconnectProviderResponse(token, key)
                            "$title отключён"
                        }
                    }
                }
                // Only the provider keyed "gmail" gets a check button; the message shows the
                // answer's scanned and moved_to_spam counts, each 0 when the field is missing.
                if (key == "gmail") SmallButton("Проверить Gmail") {
                    scope.launch {
                        apiRun(onMessage, reloadGuard) {
                            val result = gmailProfileGuardSync(token)
                            "Gmail: проверено ${result.optInt("scanned")}, в спам ${result.optInt("moved_to_spam")}"
                        }
                    }
                }
            } else {
                SmallButton("Подключить") {
                    scope.launch {
                        // No reload is passed here: the connection finishes in the browser, and
                        // its result returns through the prefs note that CabinetDef's effect
                        // reads.
                        apiRun(onMessage, {}) {
                            val response = connectProviderResponse(token, key)
                            // The sign-in address comes from authorization_url, else from
                            // connect_url; with neither, error() throws an IllegalStateException
                            // carrying the text, and no browser opens.
                            val url = response.optString("authorization_url").ifBlank { response.optString("connect_url") }
                            if (url.isBlank()) error("Подключение $title не настроено")
                            openExternal(context, url)
                            "Открыт вход $title"
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun DefPinGate(context: Context, onMessage: (String) -> Unit, onUnlock: () -> Unit) {
    val pin = remember { mutableStateOf("") }
    Column(Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("DEF", color = TextMain, fontSize = 26.sp, fontWeight = FontWeight.Black)
        Text("Раздел защиты открывается PIN-кодом DEF", color = TextSoft, fontSize = 13.sp)
        if (DefAuthPinStore.configured(context)) {
            CabinetField(pin, "PIN DEF", password = true, keyboard = KeyboardType.NumberPassword)
            CabinetButton("Открыть DEF") {
                // A wrong PIN only shows a message; the field is emptied in both cases, so a typed
                // PIN never stays in the field.
                if (DefAuthPinStore.matches(context, pin.value)) onUnlock() else onMessage("Неверный PIN DEF")
                pin.value = ""
            }
        }
    }
}

@Composable
private fun DefPinSettings(context: Context, onMessage: (String) -> Unit) {
    // custom starts from the store and is read again after each attempt, so the label and the
    // current-PIN field follow what was actually saved.
    val custom = remember { mutableStateOf(DefAuthPinStore.customConfigured(context)) }
    val oldPin = remember { mutableStateOf("") }
    val newPin = remember { mutableStateOf("") }
    Text(if (custom.value) "Задан свой PIN" else "Действует PIN по умолчанию", color = TextSoft, fontSize = 12.sp)
    if (custom.value) CabinetField(oldPin, "Текущий PIN", password = true, keyboard = KeyboardType.NumberPassword)
    CabinetField(newPin, "Новый PIN (4-8 цифр)", password = true, keyboard = KeyboardType.NumberPassword)
    CabinetButton(if (custom.value) "Сменить PIN" else "Задать PIN") {
        // With a custom PIN, change must also get the current one; otherwise set takes only the
        // new PIN.
        val done = if (custom.value) DefAuthPinStore.change(context, oldPin.value, newPin.value) else DefAuthPinStore.set(context, newPin.value)
        onMessage(
            when {
                done -> "PIN DEF сохранён"
                custom.value && !DefAuthPinStore.matches(context, oldPin.value) -> "Текущий PIN неверен"
                else -> "PIN: от 4 до 8 цифр"
            },
        )
        custom.value = DefAuthPinStore.customConfigured(context)
        // Both fields are emptied whatever the outcome, so no typed PIN stays in the form.
        oldPin.value = ""
        newPin.value = ""
    }
}

/** One direct-message thread read through the shield, with a composer that DEF checks before sending. */
@Composable
private fun DefMessages(
    token: String,
    target: JSONObject,
    threatReport: MutableState<MyGksReportDialogData?>,
    onMessage: (String) -> Unit,
    reload: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val messages = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Spam ids are read once, when the message view first composes, and passed on as state to
    // DirectMessageItem.
    val spamMessageIds = remember { mutableStateOf(myGksSpamMessageIds(context)) }
    val body = remember { mutableStateOf("") }
    val tick = remember { mutableStateOf(0) }
    val reloadThread: () -> Unit = remember { { tick.value++ } }
    // The thread loads again when another target opens or reloadThread bumps tick; a failed load
    // keeps the last list on screen.
    LaunchedEffect(target, tick.value) {
        try {
            // A thread object without an id gives 0 here.
            messages.value = Spi4kaApi.directMessages(token, target.optInt("id")).arr("items").objects()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            onMessage(e.message ?: "Сообщения не загрузились")
        }
    }
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SmallButton("Назад", onClick = onBack)
            Text(target.optString("display_name").ifBlank { target.optString("client_code") }, Modifier.padding(start = 10.dp), color = TextMain, fontWeight = FontWeight.Black)
        }
        // The row builder is made from the current list and returns a function that the lazy list
        // calls with its item scope and an index.
        val item = DirectMessageItem(messages.value, target, spamMessageIds, scope, onMessage, reloadThread, token, messages, context, threatReport)
        // The list is capped at 420 dp in height so the composer below stays on screen.
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (messages.value.isEmpty()) item(content = ComposableSingletonsMainActivity.noMessagesRow)
            items(messages.value.size) { i -> item(this, i) }
        }
        CabinetField(body, "Сообщение")
        CabinetButton("Отправить", enabled = body.value.isNotBlank()) {
            val nextBody = body.value.trim()
            // The verdict is computed from the trimmed text on the device, before any network call
            // is launched.
            val outgoingThreat = myGksMessageThreatVerdict(nextBody, "")
            scope.launch {
                // A blocked text is not sent and stays in the field; reload is the guard's reload,
                // so the new report is listed once the user goes back to the tab.
                if (outgoingThreat.blocked) {
                    // DEF keeps a phishing text from leaving and tells the profile guard.
                    sendBlockedReport(token, outgoingThreat, nextBody)
                    onMessage("DEF не отправил сообщение: ${outgoingThreat.reason}")
                    reload()
                } else {
                    // sendAndReload gets the body state and the thread's own reload, not the
                    // guard's.
                    sendAndReload(token, target, nextBody, reloadThread, onMessage, messages, body)
                }
            }
        }
    }
}
