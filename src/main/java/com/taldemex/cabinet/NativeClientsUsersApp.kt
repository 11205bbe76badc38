package com.taldemex.cabinet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

internal val CuBg = Color(0xFFF1F6FA)
internal val CuSoft = Color(0xFFFFFFFF)
internal val CuLine = Color(0xFFD2E0EA)
internal val CuText = Color(0xFF102030)
internal val CuMuted = Color(0xFF677789)
internal val CuGold = Color(0xFFE3A51D)
internal val CuBlue = Color(0xFF1388E8)
internal val CuRed = Color(0xFFE24D5D)

/** A field of a server row as text; a missing or null field is empty. */
internal fun cuText(row: JSONObject, key: String): String = if (row.isNull(key)) "" else row.optString(key).trim()

@Composable
internal fun CuMiniButton(text: String, modifier: Modifier, color: Color, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = modifier.height(38.dp),
        shape = RoundedCornerShape(9.dp),
        contentPadding = PaddingValues(horizontal = 8.dp),
        colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = if (color == CuGold) Color.Black else Color.White),
    ) {
        Text(text, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun CuField(label: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(value = value, onValueChange = onChange, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth())
}

@Composable
private fun CuSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = CuText, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** The body of the client editor card, called with the card thunk's 38 values and its Composer. */
internal fun cuClientEditorCardContent(
    client: JSONObject,
    fullName: String, onFullName: (String) -> Unit,
    clientCode: String, onClientCode: (String) -> Unit,
    phone: String, onPhone: (String) -> Unit,
    email: String, onEmail: (String) -> Unit,
    segmentCode: String, onSegmentCode: (String) -> Unit,
    cabinetDomain: String, onCabinetDomain: (String) -> Unit,
    active: Boolean, onActive: (Boolean) -> Unit,
    verified: Boolean, onVerified: (Boolean) -> Unit,
    selfRegistered: Boolean, onSelfRegistered: (Boolean) -> Unit,
    password: String, onPassword: (String) -> Unit, onSetPassword: () -> Unit,
    tier: String, onTier: (String) -> Unit,
    playerMode: String, onPlayerMode: (String) -> Unit,
    displayName: String, onDisplayName: (String) -> Unit,
    companyName: String, onCompanyName: (String) -> Unit,
    note: String, onNote: (String) -> Unit,
    onSave: () -> Unit, onCreate: () -> Unit, onResetAttempts: () -> Unit, onReload: () -> Unit, onDelete: () -> Unit, onClose: () -> Unit,
    composer: Composer,
    changed: Int,
) {
    val card: @Composable () -> Unit = {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(CuSoft).border(1.dp, CuLine, RoundedCornerShape(12.dp)).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            val id = client.optInt("id")
            Text(if (id > 0) "Клиент #$id" else "Новый клиент", color = CuText, fontWeight = FontWeight.ExtraBold)
            if (id > 0) Text("Неудачных попыток входа: " + client.optInt("failed_login_attempts"), color = CuMuted, fontSize = 12.sp)
            CuField("ФИО", fullName, onFullName)
            CuField("Логин", clientCode, onClientCode)
            CuField("Телефон", phone, onPhone)
            CuField("E-mail", email, onEmail)
            CuField("Сегмент", segmentCode, onSegmentCode)
            CuField("Домен кабинета", cabinetDomain, onCabinetDomain)
            CuSwitch("Активен", active, onActive)
            CuSwitch("Подтвержден", verified, onVerified)
            CuSwitch("Саморегистрация", selfRegistered, onSelfRegistered)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) { CuField("Новый пароль клиента", password, onPassword) }
                CuMiniButton("Сменить пароль", Modifier.width(130.dp), CuGold, onSetPassword)
            }
            CuField("Уровень кабинета", tier, onTier)
            CuField("Режим плеера", playerMode, onPlayerMode)
            CuField("Отображаемое имя", displayName, onDisplayName)
            CuField("Компания", companyName, onCompanyName)
            CuField("Заметка", note, onNote)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                CuMiniButton("Сохранить", Modifier.weight(1f), CuBlue, onSave)
                CuMiniButton("Создать", Modifier.weight(1f), CuBlue, onCreate)
                CuMiniButton("Обновить", Modifier.weight(1f), CuMuted, onReload)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                CuMiniButton("Сбросить попытки", Modifier.weight(1.4f), CuGold, onResetAttempts)
                CuMiniButton("Удалить", Modifier.weight(1f), CuRed, onDelete)
                CuMiniButton("Закрыть", Modifier.weight(1f), CuMuted, onClose)
            }
        }
    }
    // A composable lambda is compiled to a (Composer, Int) -> Unit; this body is handed its Composer.
    @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
    (card as (Composer, Int) -> Unit)(composer, changed)
}

/** The editor's fields, one state each, filled from a client row and read back into its payload. */
private class CuClientForm {
    val texts = List(11) { mutableStateOf("") }
    val active = mutableStateOf(true)
    val verified = mutableStateOf(false)
    val selfRegistered = mutableStateOf(false)
    val password = mutableStateOf("")

    fun fill(client: JSONObject) {
        CuClientTextKeys.forEachIndexed { i, key -> texts[i].value = cuText(client, key) }
        active.value = client.optString("status", "active") == "active"
        verified.value = client.optBoolean("is_verified")
        selfRegistered.value = client.optString("registration_source") == "self"
        password.value = ""
    }

    fun payload(): JSONObject = JSONObject().also { body ->
        CuClientTextKeys.forEachIndexed { i, key -> body.put(key, texts[i].value.trim()) }
        body.put("status", if (active.value) "active" else "blocked")
            .put("is_verified", verified.value)
            .put("registration_source", if (selfRegistered.value) "self" else "admin")
    }
}

private val CuClientTextKeys = listOf(
    "full_name", "client_code", "phone", "email", "segment_code", "cabinet_domain",
    "cabinet_tier", "player_mode", "display_name", "company_name", "note",
)

/** Runs one client action with the shared busy flag; its returned text, or the error, is the message. */
private suspend fun cuClientAction(busy: MutableState<Boolean>, message: MutableState<String>, block: suspend () -> String) {
    busy.value = true
    try {
        message.value = block()
    } catch (e: Exception) {
        message.value = e.message ?: "Ошибка клиента"
    } finally {
        busy.value = false
    }
}

@Composable
fun NativeClientsUsersApp() {
    val context = LocalContext.current
    val api = remember { CuApi(context.applicationContext) }
    val scope = rememberCoroutineScope()
    val token = remember { mutableStateOf(api.token.orEmpty()) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val accounts = remember { mutableStateOf(emptyList<JSONObject>()) }
    val accountPassword = remember { mutableStateOf("") }
    val clients = remember { mutableStateOf(emptyList<JSONObject>()) }
    val activity = remember { mutableStateOf("") }
    val selected = remember { mutableStateOf<JSONObject?>(null) }
    val form = remember { CuClientForm() }

    suspend fun loadClients(keepId: Int) {
        clients.value = api.clients(token.value)
        selected.value = clients.value.firstOrNull { it.optInt("id") == keepId }?.also { form.fill(it) }
    }
    fun open(client: JSONObject) {
        selected.value = client
        form.fill(client)
    }
    fun clientJob(block: suspend (Int) -> String) {
        val id = selected.value?.optInt("id") ?: 0
        scope.launch { cuClientAction(busy, message) { block(id) } }
    }

    LaunchedEffect(token.value) {
        if (token.value.isBlank()) return@LaunchedEffect
        refreshAccountsJob(api, token.value, busy, accounts, message)
        try {
            loadClients(0)
        } catch (e: Exception) {
            message.value = e.message ?: "Ошибка клиента"
        }
    }

    LazyColumn(
        Modifier.fillMaxSize().background(CuBg),
        contentPadding = PaddingValues(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Text("Клиенты + пользователи", color = CuText, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            if (busy.value) Text("Загрузка...", color = CuMuted, fontSize = 13.sp)
            if (message.value.isNotBlank()) Text(message.value, color = if (message.value.startsWith("HTTP")) CuRed else CuMuted, fontSize = 13.sp)
        }
        if (token.value.isBlank()) {
            item {
                CuField("Код входа из панели", code.value) { code.value = it }
                CuMiniButton("Войти", Modifier.fillMaxWidth().padding(top = 8.dp), CuBlue) {
                    scope.launch {
                        cuClientAction(busy, message) {
                            message.value = "Проверяю код..."
                            api.loginByCode(code.value)
                            token.value = api.token.orEmpty()
                            "Вход выполнен."
                        }
                    }
                }
            }
            return@LazyColumn
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Аккаунты", color = CuText, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
                CuMiniButton("Обновить", Modifier.width(110.dp), CuBlue) { scope.launch { refreshAccountsJob(api, token.value, busy, accounts, message) } }
            }
            CuField("Новый пароль аккаунта", accountPassword.value) { accountPassword.value = it }
        }
        val accountRows = accounts.value
        val accountKey = CuAccountsCardKey({ "account-" + cuText(it as JSONObject, "username") }, accountRows)
        val setPassword: (JSONObject) -> Unit = { account ->
            scope.launch { setAccountPasswordJob(api, token.value, cuText(account, "username"), accountPassword.value, busy, accountPassword, accounts, message) }
        }
        items(accountRows.size, { accountKey(it)!! }, CuAccountsCardContentType(CuAccountsCardNullContentType, accountRows)) { index ->
            CuAccountsCardItem(accountRows, setPassword)(this, index)
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Клиенты", color = CuText, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
                CuMiniButton("Новый", Modifier.width(90.dp), CuGold) { open(JSONObject()) }
                CuMiniButton("Список", Modifier.width(90.dp), CuBlue) {
                    scope.launch { cuClientAction(busy, message) { loadClients(selected.value?.optInt("id") ?: 0); "Клиенты обновлены." } }
                }
            }
        }
        selected.value?.let { client ->
            item {
                val t = form.texts
                CuClientEditorCard(
                    client,
                    t[0].value, { t[0].value = it }, t[1].value, { t[1].value = it }, t[2].value, { t[2].value = it },
                    t[3].value, { t[3].value = it }, t[4].value, { t[4].value = it }, t[5].value, { t[5].value = it },
                    form.active.value, { form.active.value = it },
                    form.verified.value, { form.verified.value = it },
                    form.selfRegistered.value, { form.selfRegistered.value = it },
                    form.password.value, { form.password.value = it },
                    {
                        clientJob { id ->
                            api.setClientPassword(token.value, id, form.password.value)
                            form.password.value = ""
                            "Пароль клиента изменен."
                        }
                    },
                    t[6].value, { t[6].value = it }, t[7].value, { t[7].value = it }, t[8].value, { t[8].value = it },
                    t[9].value, { t[9].value = it }, t[10].value, { t[10].value = it },
                    { clientJob { id -> api.patchClient(token.value, id, form.payload()); loadClients(id); "Клиент сохранен." } },
                    { clientJob { _ -> val made = api.createClient(token.value, form.payload()); loadClients(made.optInt("id")); "Клиент создан." } },
                    {
                        scope.launch {
                            resetLoginAttemptsJob(api, token.value, client.optInt("id"), busy, message)
                            runCatching { loadClients(client.optInt("id")) }
                        }
                    },
                    { clientJob { id -> open(api.client(token.value, id)); "Клиент обновлен." } },
                    { clientJob { id -> api.deleteClient(token.value, id); loadClients(0); "Клиент удален." } },
                    { selected.value = null },
                ).invoke(currentComposer, 0)
            }
        }
        item(key = "activity-filter") {
            val filters = listOf("" to "Все", "active" to "Активные", "blocked" to "Заблокированные")
            val filterKey = ActivityFilterBarKey({ (it as Pair<*, *>).first }, filters)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(filters.size, { filterKey(it)!! }, ActivityFilterBarContentType(ActivityFilterBarNullContentType.INSTANCE, filters)) { index ->
                    ActivityFilterBarItem(filters, activity.value) { activity.value = it }.invoke(this, index)
                }
            }
        }
        val clientRows = clients.value.filter { activity.value.isEmpty() || it.optString("status", "active") == activity.value }
        val clientKey = CuClientsCardKey({ "client-" + (it as JSONObject).optInt("id") }, clientRows)
        items(clientRows.size, { clientKey(it)!! }, CuClientsCardContentType(CuClientsCardNullContentType, clientRows)) { index ->
            val client = clientRows[index]
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(CuSoft).border(1.dp, CuLine, RoundedCornerShape(10.dp)).padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(cuText(client, "full_name").ifBlank { cuText(client, "client_code") }, color = CuText, fontWeight = FontWeight.ExtraBold, maxLines = 1)
                    Text(cuText(client, "client_code") + " · " + cuText(client, "phone") + " · " + cuText(client, "status"), color = CuMuted, fontSize = 12.sp, maxLines = 1)
                }
                CuMiniButton("Открыть", Modifier.width(96.dp), CuBlue) { open(client) }
            }
        }
    }
}
