/*
 * Edits the phone store's configuration: tariffs, phones and per-phone overrides. A token read
 * from the module's prefs decides between a sign-in form and the editor, and a non-blank token
 * starts a load through RuMobileAdminApi.config. Every edit only builds a changed copy of the
 * config and puts it into local state; nothing reaches the server until Save sends the whole
 * config back. A shared loading flag disables the buttons while a request runs. AdminCard,
 * AdminField, AdminSwitch and AdminAddRow give the cards, fields, switches and add rows one shared
 * layout.
 */
package com.taldemex.cabinet

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// RU Mobile admin (brand "rumobileadmin", hub tile RuMobile): the store config with its tariffs,
// phones and per-phone overrides, loaded and saved with the admin hub's token (prefs
// "ru_mobile_admin_api", seeded by HubSession.seedAll).

private fun emptyOverride() = PhoneOverride(null, null, null, null, null, emptyMap(), emptyMap(), emptyMap(), emptyMap(), emptyMap(), null, null, null, null)

/**
 * Keeps all of its state in remembered holders, so the token, config and message survive
 * recomposition but not leaving the composition.
 */
@Composable
fun RuMobileAdminApp() {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("ru_mobile_admin_api", Context.MODE_PRIVATE) }
    val token = remember { mutableStateOf(prefs.getString("token", null)) }
    val config = remember { mutableStateOf<RuMobileConfig?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val current = token.value
    // Keyed on the token, so the load reruns whenever the token changes, for example right after
    // the sign-in below stores one.
    LaunchedEffect(current) {
        if (current.isNullOrBlank()) return@LaunchedEffect
        loading.value = true
        // A failed load keeps the previous config, null at first, and shows the error text or a
        // fallback.
        runCatching { RuMobileAdminApi.config(current) }.onSuccess { config.value = it }.onFailure { message.value = it.message ?: "Не удалось загрузить настройки" }
        loading.value = false
    }
    Column(Modifier.fillMaxSize().background(Color.White).padding(12.dp)) {
        Text("RU Mobile Admin", color = storeText, fontSize = 18.sp, fontWeight = FontWeight.Black)
        message.value?.let { Text(it, color = storeMuted, fontSize = 12.sp) }
        if (current.isNullOrBlank()) {
            // The admin hub's sign-in: a code from the panel; its token reaches this module's prefs.
            val code = remember { mutableStateOf("") }
            AdminField("Код входа", code.value) { code.value = it }
            Button(enabled = !loading.value && code.value.isNotBlank(), onClick = {
                scope.launch {
                    loading.value = true
                    val session = HubSession(context)
                    // On success the token is read back from this module's prefs after seedAll
                    // rather than taken from the session. If the prefs still hold no token, the
                    // form stays on screen.
                    runCatching { session.loginByCode(code.value) }
                        .onSuccess { session.seedAll(session.token.orEmpty(), session.user ?: org.json.JSONObject()); token.value = prefs.getString("token", null); message.value = null }
                        .onFailure { message.value = it.message ?: "Не удалось войти" }
                    loading.value = false
                }
            }) { Text("Войти", fontWeight = FontWeight.Black) }
            // Leaves the column early, so nothing below renders until a token exists.
            return@Column
        }
        // Without a config the screen shows "loading" while a request runs, otherwise "no
        // settings". After a failed load it stays there with the error message above.
        val cfg = config.value ?: run {
            Text(if (loading.value) "Загрузка…" else "Нет настроек", color = storeMuted)
            return@Column
        }
        // Every field edit goes through here and replaces the config state, which recomposes the
        // screen with the new copy.
        val update: (RuMobileConfig) -> Unit = { config.value = it }
        Button(enabled = !loading.value, onClick = {
            scope.launch {
                loading.value = true
                // Sends the cfg of the current composition, which holds every edit so far because
                // each edit recomposes. On success the returned config replaces the local one.
                runCatching { RuMobileAdminApi.saveConfig(current, cfg) }
                    .onSuccess { config.value = it; message.value = "Сохранено" }
                    .onFailure { message.value = it.message ?: "Не удалось сохранить" }
                loading.value = false
            }
        }) { Text("Сохранить", fontWeight = FontWeight.Black) }
        LazyColumn(Modifier.weight(1f)) {
            item {
                AdminField("Название", cfg.title) { update(cfg.copy(title = it)) }
                AdminField("Текст баннера", cfg.heroText) { update(cfg.copy(heroText = it)) }
                // Input that is not a number is dropped, so clearing the field snaps it back to
                // the old term; the term can only be retyped over.
                AdminField("Срок, мес.", cfg.defaultTerm.toString()) { v -> v.toIntOrNull()?.let { update(cfg.copy(defaultTerm = it)) } }
                // Unlike the term, non-numeric input here becomes 0: clearing the field sets the
                // discount to 0.
                AdminField("Доп. скидка", cfg.additionalDiscount.toString()) { v -> update(cfg.copy(additionalDiscount = v.toIntOrNull() ?: 0)) }
                AdminSwitch("Предзаказ Z8 открыт", cfg.z8PreorderOpen) { update(cfg.copy(z8PreorderOpen = it)) }
                Text("Тарифы", color = storeText, fontWeight = FontWeight.Black, modifier = Modifier.padding(top = 10.dp))
            }
            // Sorting is for display only. Edits and deletes map over the unsorted cfg.tariffs by
            // id, so the saved order stays as loaded. The item keys rely on tariff ids being
            // unique.
            val tariffs = cfg.tariffs.sortedWith(PlanPriceComparator())
            tariffs.forEach { plan ->
                item(key = "plan-" + plan.id) {
                    AdminCard {
                        Text(plan.id, color = storeMuted, fontSize = 11.sp)
                        AdminField("Тариф", plan.name) { v -> update(cfg.copy(tariffs = cfg.tariffs.map { if (it.id == plan.id) it.copy(name = v) else it })) }
                        // Any non-numeric price, including an empty field, is stored as 0.
                        AdminField("Цена", plan.price.toString()) { v -> update(cfg.copy(tariffs = cfg.tariffs.map { if (it.id == plan.id) it.copy(price = v.toIntOrNull() ?: 0) else it })) }
                        OutlinedButton(onClick = { update(cfg.copy(tariffs = cfg.tariffs.filter { it.id != plan.id })) }) { Text("Удалить тариф") }
                    }
                }
            }
            // A new tariff takes the typed id as its name too and a price of 0. An id already
            // present is ignored, which keeps the item keys unique.
            item { AdminAddRow("id тарифа", "Добавить тариф") { id -> if (cfg.tariffs.none { it.id == id }) update(cfg.copy(tariffs = cfg.tariffs + PhonePlan(id, id, 0))) } }
            item { Text("Телефоны", color = storeText, fontWeight = FontWeight.Black, modifier = Modifier.padding(top = 10.dp)) }
            cfg.customPhones.forEach { device ->
                item(key = "phone-" + device.id) { AdminPhoneCard(cfg, device, update) }
            }
            item {
                // A new phone uses the id as its name and empty or zero values for the rest. A
                // duplicate id is ignored, as with tariffs.
                AdminAddRow("id телефона", "Добавить телефон") { id ->
                    if (cfg.customPhones.none { it.id == id }) update(cfg.copy(customPhones = cfg.customPhones +
                        PhoneDevice(id, id, "", 0, 0, null, "", emptyList(), emptyMap(), emptyMap(), emptyMap(), emptyMap(), 0, false, true, "")))
                }
            }
        }
    }
}

/** A phone of the catalog and its override: blank override fields keep the phone's own values. */
@Composable
private fun AdminPhoneCard(cfg: RuMobileConfig, device: PhoneDevice, update: (RuMobileConfig) -> Unit) {
    // A phone with no stored override edits an all-null one. The first edit stores it under the
    // phone's id.
    val phoneOverride = cfg.phones[device.id] ?: emptyOverride()
    val put: (PhoneOverride) -> Unit = { update(cfg.copy(phones = cfg.phones + (device.id to it))) }
    // The phone with its override applied, so the switches show the values the catalog will use
    // rather than raw nulls.
    val shown = device.withOverride(phoneOverride)
    AdminCard {
        Text("${device.id} · ${device.name} · ${formatWon(device.factoryPrice)}", color = storeMuted, fontSize = 11.sp)
        // A blank name becomes null, so the override falls back to the phone's own name.
        AdminField("Публичное название", phoneOverride.publicName.orEmpty()) { put(phoneOverride.copy(publicName = it.ifBlank { null })) }
        // Non-numeric input clears the override price to null rather than to 0.
        AdminField("Цена", phoneOverride.factoryPrice?.toString().orEmpty()) { put(phoneOverride.copy(factoryPrice = it.toIntOrNull())) }
        AdminField("Поддержка", phoneOverride.support?.toString().orEmpty()) { put(phoneOverride.copy(support = it.toIntOrNull())) }
        AdminField("Подарок", phoneOverride.giftText.orEmpty()) { put(phoneOverride.copy(giftText = it.ifBlank { null })) }
        AdminSwitch("Новинка", shown.promo) { put(phoneOverride.copy(promo = it)) }
        AdminSwitch("В каталоге", shown.enabled) { put(phoneOverride.copy(enabled = it)) }
        // Removes both the phone and its override, so no orphan entry in phones is saved.
        OutlinedButton(onClick = { update(cfg.copy(customPhones = cfg.customPhones.filter { it.id != device.id }, phones = cfg.phones - device.id)) }) { Text("Удалить телефон") }
    }
}

@Composable
private fun AdminCard(content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(14.dp)).background(storeSoftSurface).padding(10.dp)) { content() }
}

@Composable
private fun AdminField(label: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(value, onChange, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth())
}

@Composable
private fun AdminSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row handles the toggle. The Switch gets no callback, so a tap anywhere on the row
    // flips it once.
    Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = storeText, modifier = Modifier.weight(1f))
        Switch(checked, null)
    }
}

@Composable
private fun AdminAddRow(label: String, button: String, onAdd: (String) -> Unit) {
    // Each add row remembers its own text, separate from the other rows.
    val id: MutableState<String> = remember { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(id.value, { id.value = it }, label = { Text(label) }, singleLine = true, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(6.dp))
        // Passes on the trimmed id and ignores blank input. The field is cleared either way, even
        // when the id is rejected as a duplicate.
        Button(onClick = { id.value.trim().takeIf { it.isNotBlank() }?.let(onAdd); id.value = "" }) { Text(button) }
    }
}
