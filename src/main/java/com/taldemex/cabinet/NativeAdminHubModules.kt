package com.taldemex.cabinet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Set when a new-form notification was tapped (csHandleServiceRequestNotificationOpen): the hub then opens the forms module. */
internal val HubFormsOpenRequested = mutableStateOf(false)

private val OpsText = Color(0xFF102030)
private val OpsMuted = Color(0xFF677789)
private val OpsDark = Color(0xFF071827)
private val OpsGold = Color(0xFFE3A51D)

/** Panels of the modules that have no screen of their own: the panel's own endpoints, read raw. */
internal val HubPortalPanel = NativeOpsPanelConfig(
    title = "Портал управления",
    subtitle = "Сводка панели: настройки сайта, статистика и новые заявки.",
    badge = "ADM",
    endpoints = listOf(
        NativeOpsEndpoint("Настройки сайта", "/api/v1/site-settings"),
        NativeOpsEndpoint("Статистика за сегодня", "/api/v1/site-analytics/summary?host=${HubAnalyticsHosts.first()}"),
        NativeOpsEndpoint("Новые заявки", "/api/v1/service-requests?status=new"),
    ),
)

internal val HubDomainWanPanel = NativeOpsPanelConfig(
    title = "Домены / WAN",
    subtitle = "Домены панели и бонус-коды.",
    badge = "WAN",
    endpoints = listOf(
        NativeOpsEndpoint("Домены", "/api/v1/domain-admin/domains"),
        NativeOpsEndpoint("Бонус-коды", "/api/v1/domain-bonus-codes"),
    ),
)

/** Runs [block] off the main thread and shows its result text, or the error, in [message]. */
private fun CoroutineScope.opsRun(message: MutableState<String>, block: suspend () -> String) = launch {
    message.value = "Загрузка..."
    message.value = runCatching { withContext(Dispatchers.IO) { block() } }.getOrElse { it.message ?: "Ошибка" }
}

/** One line of an object: its plain fields as "key: value". */
private fun opsRowText(row: JSONObject): String =
    row.keys().asSequence().mapNotNull { key ->
        row.opt(key).takeIf { it != null && it !is JSONObject && it !is JSONArray && it != JSONObject.NULL }?.let { "$key: $it" }
    }.joinToString(" · ")

@Composable
private fun OpsColumn(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

@Composable
private fun OpsTitle(text: String) {
    Text(text, color = OpsText, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
}

@Composable
private fun OpsMessage(message: MutableState<String>) {
    if (message.value.isNotBlank()) Text(message.value, color = OpsMuted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun OpsButton(text: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = OpsGold, contentColor = Color.Black),
    ) { Text(text, fontWeight = FontWeight.ExtraBold) }
}

/** Text fields for [fields]; a field whose value reads "true"/"false" is a switch. */
@Composable
private fun OpsFields(fields: List<OpsFieldSpec>, values: SnapshotStateMap<String, String>) {
    fields.forEach { field ->
        val value = values[field.key].orEmpty()
        if (value == "true" || value == "false") {
            Row(
                modifier = Modifier.fillMaxWidth().clickable { values[field.key] = (value != "true").toString() },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Switch(checked = value == "true", onCheckedChange = { values[field.key] = it.toString() })
                Text(field.label, color = OpsText, fontWeight = FontWeight.Bold)
            }
        } else {
            OutlinedTextField(
                value = value,
                onValueChange = { values[field.key] = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text(field.label) },
                placeholder = if (field.placeholder.isBlank()) null else ({ Text(field.placeholder) }),
            )
        }
    }
}

/** A server object: plain fields as lines, nested objects and arrays row by row. */
@Composable
private fun OpsJsonView(json: JSONObject) {
    json.keys().forEach { key ->
        when (val value = json.opt(key)) {
            is JSONArray -> {
                Text("$key (${value.length()})", color = OpsText, fontWeight = FontWeight.ExtraBold)
                opsObjects(value).forEach { Text(opsRowText(it), color = OpsText, fontSize = 13.sp) }
            }
            is JSONObject -> Text("$key: ${opsRowText(value)}", color = OpsText, fontSize = 13.sp)
            else -> Text("$key: $value", color = OpsText, fontSize = 13.sp)
        }
    }
}

/** Loads an object's plain fields into [values] and makes one field for each, except [skip]. */
private fun opsEdit(source: JSONObject, values: SnapshotStateMap<String, String>, fields: MutableList<OpsFieldSpec>, skip: Set<String> = emptySet()) {
    values.clear()
    fields.clear()
    source.keys().forEach { key ->
        val value = source.opt(key)
        if (key !in skip && value != null && value !is JSONObject && value !is JSONArray && value != JSONObject.NULL) {
            values[key] = value.toString()
            fields += OpsFieldSpec(key, key)
        }
    }
}

/** The edited fields back as a payload, each in the type the server sent it. */
private fun opsPayload(original: JSONObject, values: Map<String, String>): JSONObject {
    val payload = JSONObject()
    values.forEach { (key, text) ->
        payload.put(
            key,
            when (original.opt(key)) {
                is Boolean -> text == "true"
                is Int, is Long -> text.trim().toLongOrNull() ?: text
                is Number -> text.trim().toDoubleOrNull() ?: text
                else -> text
            },
        )
    }
    return payload
}

@Composable
private fun rememberOpsApi(session: HubSession): AdminOpsApi = remember(session) { AdminOpsApi(session.token.orEmpty()) }

/** Domains: the panel's inventory by query, a domain search with its options, the bonus codes. */
@Composable
internal fun HubDomainsScreen(session: HubSession) {
    val api = rememberOpsApi(session)
    val scope = rememberCoroutineScope()
    val message = remember { mutableStateOf("") }
    val values = remember { mutableStateMapOf("q" to "", "search" to "", "term_years" to "1", "bonus_code" to "", "payment_method" to "card", "contact_privacy" to "false", "show_markup" to "false") }
    val result = remember { mutableStateOf<JSONObject?>(null) }
    OpsColumn {
        OpsTitle("Домены панели")
        OpsFields(listOf(OpsFieldSpec("q", "Поиск по доменам", "домен или код клиента")), values)
        OpsButton("Показать домены") {
            scope.opsRun(message) { api.domainInventory(values["q"].orEmpty().trim()).also { result.value = it }.let { "Доменов: ${it.optInt("total", opsObjects(it.optJSONArray("items") ?: JSONArray()).size)}" } }
        }
        OpsTitle("Подбор домена")
        OpsFields(
            listOf(
                OpsFieldSpec("search", "Имя домена", "example.ru"),
                OpsFieldSpec("term_years", "Срок, лет", "1"),
                OpsFieldSpec("bonus_code", "Бонус-код"),
                OpsFieldSpec("payment_method", "Способ оплаты", "card"),
                OpsFieldSpec("contact_privacy", "Скрыть контакты владельца"),
                OpsFieldSpec("show_markup", "Показать наценку"),
            ),
            values,
        )
        OpsButton("Искать домен") {
            scope.opsRun(message) {
                api.domainSearch(
                    q = values["search"].orEmpty().trim(),
                    termYears = values["term_years"]?.trim()?.toIntOrNull() ?: 1,
                    contactPrivacy = values["contact_privacy"] == "true",
                    bonusCode = values["bonus_code"].orEmpty().trim(),
                    showMarkup = values["show_markup"] == "true",
                    paymentMethod = values["payment_method"].orEmpty().trim(),
                ).also { result.value = it }
                "Поиск выполнен."
            }
        }
        OutlinedButton(onClick = { scope.opsRun(message) { api.domainBonusCodes().also { result.value = it }; "Бонус-коды загружены." } }, modifier = Modifier.fillMaxWidth()) {
            Text("Бонус-коды")
        }
        OpsMessage(message)
        result.value?.let { OpsJsonView(it) }
    }
}

/** Site settings: load, edit, save; the next load shows what was saved. */
@Composable
internal fun HubSiteSettingsScreen(session: HubSession) {
    val api = rememberOpsApi(session)
    OpsObjectEditor("Настройки сайта", "Настройки сохранены.", load = { api.siteSettings() }, save = { api.patchSiteSettings(it) })
}

/** App ads of one placement: load, edit, save. */
@Composable
internal fun HubAppAdsScreen(session: HubSession) {
    val api = rememberOpsApi(session)
    val placement = remember { mutableStateMapOf("placement" to HubModule.AppAd.key) }
    val chosen = remember { mutableStateOf(HubModule.AppAd.key) }
    OpsObjectEditor(
        "Реклама: ${chosen.value}",
        "Реклама сохранена.",
        skip = setOf("placement"),
        key = chosen.value,
        load = { api.appAds(chosen.value) },
        save = { api.patchAppAds(it.put("placement", chosen.value)) },
    ) {
        OpsFields(listOf(OpsFieldSpec("placement", "Место показа (placement)", HubModule.AppAd.key)), placement)
        OutlinedButton(onClick = { chosen.value = placement["placement"].orEmpty().trim() }, modifier = Modifier.fillMaxWidth()) { Text("Открыть место показа") }
    }
}

@Composable
private fun OpsObjectEditor(
    title: String,
    savedText: String,
    skip: Set<String> = emptySet(),
    key: String = "",
    load: suspend () -> JSONObject,
    save: suspend (JSONObject) -> JSONObject,
    header: @Composable ColumnScope.() -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    val message = remember { mutableStateOf("") }
    val values = remember { mutableStateMapOf<String, String>() }
    val fields = remember { mutableStateListOf<OpsFieldSpec>() }
    val original = remember { mutableStateOf(JSONObject()) }
    val reload: () -> Unit = {
        scope.opsRun(message) {
            val loaded = load()
            withContext(Dispatchers.Main) {
                original.value = loaded
                opsEdit(loaded, values, fields, skip)
            }
            "Загружено."
        }
    }
    LaunchedEffect(key) { reload() }
    OpsColumn {
        header()
        OpsTitle(title)
        OpsFields(fields, values)
        OpsButton("Сохранить") {
            val payload = opsPayload(original.value, values.toMap())
            scope.opsRun(message) {
                val saved = save(payload)
                withContext(Dispatchers.Main) {
                    original.value = saved
                    opsEdit(saved, values, fields, skip)
                }
                savedText
            }
        }
        OutlinedButton(onClick = reload, modifier = Modifier.fillMaxWidth()) { Text("Обновить") }
        OpsMessage(message)
    }
}

/** The public TV showcase, as viewers see it. */
@Composable
internal fun HubTvShowcaseScreen(session: HubSession) {
    val api = rememberOpsApi(session)
    val scope = rememberCoroutineScope()
    val message = remember { mutableStateOf("") }
    val showcase = remember { mutableStateOf<JSONObject?>(null) }
    val reload: () -> Unit = { scope.opsRun(message) { showcase.value = api.publicTvShowcase(); "Витрина загружена." } }
    LaunchedEffect(Unit) { reload() }
    OpsColumn {
        OpsTitle("Публичная витрина")
        OutlinedButton(onClick = reload, modifier = Modifier.fillMaxWidth()) { Text("Обновить") }
        OpsMessage(message)
        showcase.value?.let { OpsJsonView(it) }
    }
}

/** Service requests with a query, a status and a type filter ([serviceType] preset). */
@Composable
internal fun HubServiceRequestsScreen(session: HubSession, serviceType: String) {
    val api = rememberOpsApi(session)
    val scope = rememberCoroutineScope()
    val message = remember { mutableStateOf("") }
    val values = remember { mutableStateMapOf("q" to "", "status" to "", "service_type" to serviceType) }
    val rows = remember { mutableStateListOf<JSONObject>() }
    val search: () -> Unit = {
        scope.opsRun(message) {
            val found = api.serviceRequests(values["q"].orEmpty(), values["status"].orEmpty(), values["service_type"].orEmpty())
            withContext(Dispatchers.Main) {
                rows.clear()
                rows.addAll(found)
            }
            "Заявок: ${found.size}"
        }
    }
    LaunchedEffect(Unit) { search() }
    OpsColumn {
        OpsTitle("Заявки")
        OpsFields(
            listOf(
                OpsFieldSpec("q", "Поиск", "клиент, код, номер"),
                OpsFieldSpec("status", "Статус", "new"),
                OpsFieldSpec("service_type", "Тип услуги", "internet_service"),
            ),
            values,
        )
        OpsButton("Найти", search)
        OpsMessage(message)
        rows.forEach { row ->
            Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Color.White).padding(10.dp)) {
                Text("#${row.optInt("id")} · ${row.optString("client_name").ifBlank { row.optString("client_code") }} · ${row.optString("status")}", color = OpsText, fontWeight = FontWeight.Bold)
                Text(listOf(row.optString("segment_code"), row.optString("service_type"), row.optString("title")).filter { it.isNotBlank() }.joinToString(" · "), color = OpsMuted, fontSize = 13.sp)
            }
        }
    }
}

/** Site statistics of a host for today, 7 days or all time. */
@Composable
internal fun HubAnalyticsScreen(session: HubSession) {
    val scope = rememberCoroutineScope()
    val message = remember { mutableStateOf("") }
    val period = remember { mutableStateOf("1") }
    val host = remember { mutableStateOf(HubAnalyticsHosts.first()) }
    val summary = remember { mutableStateOf<JSONObject?>(null) }
    LaunchedEffect(period.value, host.value) {
        scope.opsRun(message) { summary.value = session.analyticsSummary(period.value, host.value); "" }
    }
    OpsColumn {
        OpsTitle("Статистика сайта")
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf("1" to "Сегодня", "7" to "7 дней", "all" to "Всё время").forEach { (key, label) ->
                OpsChip(label, period.value == key) { period.value = key }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            HubAnalyticsHosts.forEach { item -> OpsChip(item, host.value == item) { host.value = item } }
        }
        OpsMessage(message)
        summary.value?.let { data ->
            Text("События: ${data.optInt("events")}", color = OpsText, fontWeight = FontWeight.ExtraBold)
            Text("Посетители: ${data.optInt("visitors")}", color = OpsText)
            Text("Сессии: ${data.optInt("sessions")}", color = OpsText)
            opsObjects(data.optJSONArray("top_pages") ?: JSONArray()).forEach { page ->
                Text("${page.optString("path")} — ${page.optInt("views")}", color = OpsMuted, fontSize = 13.sp)
            }
        }
    }
}

@Composable
private fun OpsChip(text: String, selected: Boolean, onClick: () -> Unit) {
    TextButton(
        onClick = onClick,
        modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(if (selected) OpsDark else Color.White),
    ) { Text(text, color = if (selected) Color.White else OpsText, fontSize = 12.sp) }
}

/** A generic module panel: each endpoint of [config] read through the hub session, shown raw. */
@Composable
internal fun HubOpsPanel(config: NativeOpsPanelConfig, session: HubSession) {
    val scope = rememberCoroutineScope()
    val message = remember { mutableStateOf("") }
    val body = remember { mutableStateOf("") }
    val open: (NativeOpsEndpoint) -> Unit = { endpoint ->
        scope.opsRun(message) {
            val text = session.adminGetRaw(endpoint.path)
            body.value = runCatching { JSONObject(text).toString(2) }.recoverCatching { JSONArray(text).toString(2) }.getOrDefault(text)
            endpoint.label
        }
    }
    LaunchedEffect(config) { config.endpoints.firstOrNull()?.let(open) }
    OpsColumn {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(OpsDark).padding(horizontal = 8.dp, vertical = 3.dp)) {
                Text(config.badge, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Black)
            }
            OpsTitle(config.title)
        }
        Text(config.subtitle, color = OpsMuted, fontSize = 13.sp)
        config.endpoints.forEach { endpoint ->
            OutlinedButton(onClick = { open(endpoint) }, modifier = Modifier.fillMaxWidth()) { Text(endpoint.label) }
        }
        OpsMessage(message)
        if (body.value.isNotBlank()) Text(body.value, color = OpsText, fontSize = 12.sp)
    }
}

/**
 * The hub's new-forms bell: polls (notifying new forms, cancelling vanished ones), shows how many
 * current forms are unread; a tap acknowledges them and opens the forms module.
 */
@Composable
internal fun HubFormsBell(onOpen: () -> Unit) {
    val context = LocalContext.current
    val rows = remember { mutableStateListOf<JSONObject>() }
    val unread = remember { mutableStateOf(0) }
    LaunchedEffect(Unit) {
        val current = withContext(Dispatchers.IO) { refreshNotificationsFetch(context) }
        rows.clear()
        rows.addAll(current)
        unread.value = csUnreadServiceRequestNotifications(context, current)
    }
    TextButton(onClick = {
        csAcknowledgeServiceRequestNotifications(context, rows.toList())
        unread.value = 0
        onOpen()
    }) { Text("Новые формы: ${unread.value}") }
}
