/*
 * Builds the Compose workbench for clients and their VPN profiles. While no token is stored it
 * shows only a code login. After that it shows one scrolling list: a header with the global-access
 * switch, client search and picker, a new-client form, profile search and rows, the selected
 * profile's actions and gift row, and a profile editor. All screen state lives in remembered
 * MutableState holders that are created in NativeVpnAdminApp and passed by reference to top-level
 * suspend helpers. These helpers read and write the holders from coroutines on the main-thread
 * scope; busy disables the buttons while an action runs, and message carries its outcome. Client
 * deletion and bulk profile deletion each go through a confirmation dialog, opened by
 * clientToDelete and by confirmBulk. The row and panel builders take the caller's Composer and run
 * their card content directly in that composition.
 */
package com.taldemex.cabinet

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Blue marks selection borders and info messages, muted is used for secondary text, and red labels
 * destructive actions and login errors.
 */
private val VpnAdminBlue = Color(0xFF1388E8)
private val VpnAdminMuted = Color(0xFF677789)
private val VpnAdminRed = Color(0xFFE24D5D)

/**
 * The VPN admin workbench ("Клиенты + VPN"): clients and their VPN profiles on vpn-api, signed in
 * with the hub's token (prefs "native_clients_vpn") or with an app code.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun NativeVpnAdminApp() {
    val context = LocalContext.current
    // A single NativeVpnApi is kept across recompositions, so its token and cached user are read
    // from the same instance each time.
    val api = remember { NativeVpnApi(context) }
    // Actions show Toasts and write the screen's state: they run on the main thread.
    val mainThread = remember { Handler(Looper.getMainLooper()).asCoroutineDispatcher() }
    // Coroutines from this scope are cancelled when the screen leaves composition, so an action
    // still running is abandoned along with it.
    val scope = rememberCoroutineScope { mainThread }
    // Seeded from the stored token; while it is blank the login form is shown instead of the
    // workbench.
    val token = remember { mutableStateOf(api.token.orEmpty()) }
    // An empty JSONObject when nothing is cached, so the header's optString reads give blank text
    // rather than failing.
    val user = remember { mutableStateOf(api.cachedUser ?: JSONObject()) }
    val globalAccess = remember { mutableStateOf(JSONObject()) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val clientQuery = remember { mutableStateOf("") }
    val profileQuery = remember { mutableStateOf("") }
    val serverNodes = remember { mutableStateOf(emptyList<JSONObject>()) }
    val clients = remember { mutableStateOf(emptyList<JSONObject>()) }
    val profiles = remember { mutableStateOf(emptyList<JSONObject>()) }
    // Ids ticked for bulk deletion; this set is separate from the single selectedProfileId that
    // the editor works on.
    val selectedProfileIds = remember { mutableStateOf(emptySet<Int>()) }
    // 0 means no client is picked; saveVpnProfile creates new profiles for this id and refuses to
    // create one while it is 0.
    val selectedClientId = remember { mutableIntStateOf(0) }
    // 0 means the editor holds a new profile, so saving creates it; any other value makes saving
    // patch that id.
    val selectedProfileId = remember { mutableIntStateOf(0) }
    // The editor fields are kept as text and turned into a payload by nativeVpnProfilePayload only
    // when Save is pressed.
    val configName = remember { mutableStateOf("") }
    val serverNodeId = remember { mutableStateOf("") }
    val country = remember { mutableStateOf("") }
    val mode = remember { mutableStateOf("") }
    val securityMode = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("") }
    val trafficLimit = remember { mutableStateOf("") }
    val trafficUsed = remember { mutableStateOf("") }
    val speedMbps = remember { mutableStateOf("") }
    val speedLimitEnabled = remember { mutableStateOf(false) }
    val quotaMode = remember { mutableStateOf("") }
    val expiresAt = remember { mutableStateOf("") }
    val notes = remember { mutableStateOf("") }
    val newClientName = remember { mutableStateOf("") }
    val newClientPhone = remember { mutableStateOf("") }
    val newClientEmail = remember { mutableStateOf("") }
    // Defaults for the new-client form; the checkbox below switches newClientType between "admin"
    // and "self".
    val newClientSegment = remember { mutableStateOf("m1") }
    val newClientType = remember { mutableStateOf("admin") }
    val newClientTier = remember { mutableStateOf("standard") }
    // Kept as text and checked as a positive integer only when Подарить is pressed.
    val giftAmount = remember { mutableStateOf("10") }
    // A non-null value opens the delete dialog for that client.
    val clientToDelete = remember { mutableStateOf<JSONObject?>(null) }
    // Non-empty text is both the bulk dialog's title and the flag that shows the dialog.
    val confirmBulk = remember { mutableStateOf("") }
    // Built once; the bulk-delete button calls it with a question that includes the number of
    // ticked profiles.
    val bulk = remember { runBulkReference(selectedProfileIds, message, confirmBulk) }
    // Some actions declare these holders nullable; they only ever write non-null values into them.
    val userOrNull = (user as MutableState<*>) as MutableState<JSONObject?>
    val globalAccessOrNull = (globalAccess as MutableState<*>) as MutableState<JSONObject?>
    val messageOrNull = (message as MutableState<*>) as MutableState<String?>

    // Without a token only the login form is composed, and the early return keeps the workbench
    // and its reload effect out of composition until a login succeeds.
    if (token.value.isBlank()) {
        VpnAdminLogin(busy.value, message.value) { code ->
            scope.launch {
                // busy is set before the call and cleared in finally, so the button is enabled
                // again after both success and failure.
                busy.value = true
                try {
                    api.loginByCode(code)
                    user.value = api.cachedUser ?: JSONObject()
                    // Token is set last: this flips the screen to the workbench on the next
                    // recomposition and starts the reload effect that is keyed on it.
                    token.value = api.token.orEmpty()
                } catch (error: Exception) {
                    message.value = error.message ?: "Ошибка входа"
                } finally {
                    busy.value = false
                }
            }
        }
        return
    }

    // Passes every editor holder, plus the selected ids, to fillProfile with the given profile.
    // The screen calls it with null before switching client or closing, and with a row to load
    // that row.
    val fill: (JSONObject?) -> Unit = { profile ->
        fillProfile(selectedProfileId, configName, serverNodeId, country, mode, securityMode, status, trafficLimit, trafficUsed, speedMbps, speedLimitEnabled, quotaMode, expiresAt, notes, selectedClientId, profile)
    }
    // The full refresh used by Обновить and by the token effect; it reads token.value when it
    // runs, not when it is created.
    val reload: suspend () -> Unit = {
        refreshVpnState(busy, api, token.value, clientQuery, user, profileQuery, serverNodes, globalAccess, clients, profiles, selectedClientId, selectedProfileId, configName, serverNodeId, country, mode, securityMode, status, trafficLimit, trafficUsed, speedMbps, speedLimitEnabled, quotaMode, expiresAt, notes, message)
    }
    // This action's signature takes nullable-typed views of user, globalAccess and message, so the
    // casts made above are passed here.
    val togglePause: (JSONObject) -> Unit = { row ->
        scope.launch(block = NativeVpnProfileToggle(row, api, token.value, busy, clientQuery, userOrNull, profileQuery, serverNodes, globalAccessOrNull, clients, profiles, selectedClientId, selectedProfileId, configName, serverNodeId, country, mode, securityMode, status, trafficLimit, trafficUsed, speedMbps, speedLimitEnabled, quotaMode, expiresAt, notes, messageOrNull))
    }
    // The tapped row is passed whole to the download; deleteOne below sends only the row's id.
    val download: (JSONObject) -> Unit = { row -> scope.launch { downloadVpnConfigAndSave(context, token.value, row, api, busy, message) } }
    val deleteOne: (JSONObject) -> Unit = { row ->
        scope.launch {
            deleteVpnProfileAndRefresh(api, token.value, row.optInt("id"), busy, selectedProfileId, configName, serverNodeId, country, mode, securityMode, status, trafficLimit, trafficUsed, speedMbps, speedLimitEnabled, quotaMode, expiresAt, notes, selectedClientId, selectedProfileIds, clientQuery, user, profileQuery, serverNodes, globalAccess, clients, profiles, message)
        }
    }
    val extend: (JSONObject) -> Unit = { row ->
        scope.launch {
            extendVpnProfileAndRefresh(api, token.value, row, busy, clientQuery, userOrNull, profileQuery, serverNodes, globalAccessOrNull, clients, profiles, selectedClientId, selectedProfileId, configName, serverNodeId, country, mode, securityMode, status, trafficLimit, trafficUsed, speedMbps, speedLimitEnabled, quotaMode, expiresAt, notes, message)
        }
    }

    // Runs again whenever the token changes, so data loads as soon as a login succeeds; after a
    // logout the composable returns early above, and this effect is never reached.
    LaunchedEffect(token.value) { reload() }

    val clientItems = clients.value
    val profileItems = profiles.value
    // Zero is excluded explicitly, so a row whose id is missing (optInt gives 0) is never treated
    // as the selected profile.
    val selectedProfile = profileItems.firstOrNull { selectedProfileId.intValue != 0 && it.optInt("id") == selectedProfileId.intValue }
    val selectedClient = clientItems.firstOrNull { it.optInt("id") == selectedClientId.intValue }
    // A missing "enabled" flag, as in the initial empty object, reads as enabled.
    val accessEnabled = globalAccess.value.optBoolean("enabled", true)

    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Клиенты + VPN", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(user.value.optString("full_name").ifBlank { user.value.optString("email") }, color = VpnAdminMuted)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { scope.launch { reload() } }, enabled = !busy.value) { Text("Обновить") }
                    // Clearing both the stored and the in-memory token returns to the login form,
                    // while the remembered lists stay in memory.
                    OutlinedButton(onClick = {
                        api.token = null
                        token.value = ""
                        message.value = ""
                    }) { Text("Выйти") }
                }
                if (busy.value) Text("Выполняется…", color = VpnAdminMuted)
                if (message.value.isNotBlank()) Text(message.value, color = VpnAdminBlue)
                // The whole row is the toggle, so a tap on the text or on the switch flips access;
                // the Switch itself has no handler and only shows the state.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.toggleable(value = accessEnabled, enabled = !busy.value, role = Role.Switch) { on ->
                        scope.launch {
                            // A tap that turns access on sends "enable", and one that turns it off
                            // sends "disable"; the argument after it is the inverse of the new
                            // switch value.
                            toggleGlobalAccess(api, token.value, if (on) "enable" else "disable", !on, context, busy, globalAccess, clientQuery, user, profileQuery, serverNodes, clients, profiles, selectedClientId, selectedProfileId, configName, serverNodeId, country, mode, securityMode, status, trafficLimit, trafficUsed, speedMbps, speedLimitEnabled, quotaMode, expiresAt, notes, message)
                        }
                    },
                ) {
                    Text(if (accessEnabled) "VPN-доступ пользователям: включён" else "VPN-доступ пользователям: выключен", modifier = Modifier.weight(1f))
                    Switch(checked = accessEnabled, onCheckedChange = null, enabled = !busy.value)
                }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Клиенты", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                VpnAdminField(clientQuery, "Поиск клиента")
                Button(onClick = {
                    scope.launch {
                        refreshAllSearch(busy, clientQuery, api, token.value, user, profileQuery, serverNodes, globalAccess, clients, profiles, selectedClientId, selectedProfileId, configName, serverNodeId, country, mode, securityMode, status, trafficLimit, trafficUsed, speedMbps, speedLimitEnabled, quotaMode, expiresAt, notes, message)
                    }
                }, enabled = !busy.value) { Text("Найти клиентов") }
            }
        }
        // Each row gets the key "client-<id>", built from the same clientItems snapshot that the
        // rows themselves are built from.
        items(
            count = clientItems.size,
            key = ClientPickerKey({ "client-" + it.optInt("id") }, clientItems) as (Int) -> Any,
            contentType = ClientPickerContentType(ClientPickerNullContentType(), clientItems),
        ) { index ->
            ClientPickerItem(
                clientItems,
                ProfilesForClientFunction(profiles),
                selectedClientId.intValue,
                { client ->
                    fill(null)
                    // fill also receives selectedClientId, so the picked id is written after it;
                    // this way the new client wins over whatever fill sets.
                    selectedClientId.intValue = client.optInt("id")
                },
                { client -> clientToDelete.value = client },
            ).invoke(this, index, currentComposer, 0)
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Новый клиент", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                VpnAdminField(newClientName, "Имя")
                VpnAdminField(newClientPhone, "Телефон")
                VpnAdminField(newClientEmail, "Email")
                VpnAdminField(newClientSegment, "Сегмент")
                VpnAdminField(newClientTier, "Тариф кабинета")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Ticked means "self", and unticking goes back to "admin"; no other value can
                    // be set from here.
                    Checkbox(checked = newClientType.value == "self", onCheckedChange = { newClientType.value = if (it) "self" else "admin" })
                    Text("Пользователь (самостоятельная регистрация)")
                }
                Button(onClick = {
                    scope.launch {
                        createClientAndSelect(api, token.value, newClientName, newClientPhone, newClientEmail, message, busy, newClientSegment, newClientType, newClientTier, clientQuery, userOrNull, profileQuery, serverNodes, globalAccessOrNull, clients, profiles, selectedClientId, selectedProfileId, configName, serverNodeId, country, mode, securityMode, status, trafficLimit, trafficUsed, speedMbps, speedLimitEnabled, quotaMode, expiresAt, notes)
                    }
                }, enabled = !busy.value) { Text("Создать клиента") }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("VPN профили", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                VpnAdminField(profileQuery, "Поиск VPN")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = {
                        scope.launch { refreshVpnProfiles(api, token.value, busy, profileQuery, profiles, serverNodes, message) }
                    }, enabled = !busy.value) { Text("Обновить VPN") }
                    // The bulk button appears only while at least one profile is ticked, and its
                    // label and question both show the count.
                    if (selectedProfileIds.value.isNotEmpty()) {
                        OutlinedButton(onClick = {
                            bulk("Удалить выбранные VPN (${selectedProfileIds.value.size})?")
                        }, enabled = !busy.value) { Text("Удалить выбранные (${selectedProfileIds.value.size})", color = VpnAdminRed) }
                    }
                }
            }
        }
        // Each row gets the key "vpn-<id>", built from the same profileItems snapshot as the rows.
        items(
            count = profileItems.size,
            key = VpnProfileItemsKey({ "vpn-" + (it as JSONObject).optInt("id") }, profileItems) as (Int) -> Any,
            contentType = VpnProfileItemsContentType(VpnProfileItemsNullContentType, profileItems),
        ) { index ->
            VpnProfileItemsContent(
                profileItems,
                nodeLookup(serverNodes),
                selectedProfileId.intValue,
                selectedProfileIds.value,
                fill,
                { row ->
                    val id = row.optInt("id")
                    // A new Set is assigned each time, so the state holder sees a change; with {3,
                    // 5} ticked, tapping 5 leaves {3}, and tapping 7 gives {3, 5, 7}.
                    selectedProfileIds.value = if (id in selectedProfileIds.value) selectedProfileIds.value - id else selectedProfileIds.value + id
                },
                togglePause,
                download,
                deleteOne,
            ).invoke(this, index, currentComposer, 0)
        }
        // The action panel and the gift row appear only while the editor's profile id matches a
        // row in the loaded list.
        if (selectedProfile != null) {
            item {
                // Falls back to an empty object when the profile's client is not in the loaded
                // list; the panel then hides its client button.
                val client = clientItems.firstOrNull { it.optInt("id") == selectedProfile.optInt("client_id") } ?: JSONObject()
                VpnSelectedActionsLambda(
                    client,
                    selectedProfile,
                    { fill(selectedProfile) },
                    { deleteOne(selectedProfile) },
                    "Выбран VPN: " + selectedProfile.optString("config_name").ifBlank { "#" + selectedProfile.optInt("id") },
                    { c -> c.optInt("id").takeIf { it > 0 }?.let { selectedClientId.intValue = it } },
                    { extend(selectedProfile) },
                    togglePause,
                    { fill(null) },
                    { download(selectedProfile) },
                    { selectedProfileIds.value = emptySet() },
                    {
                        // К списку resets the editor and also sets the client selection to 0,
                        // while Закрыть only calls fill(null).
                        fill(null)
                        selectedClientId.intValue = 0
                    },
                ).invoke(currentComposer, 0)
            }
            item {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    VpnAdminField(giftAmount, "GB в подарок", Modifier.weight(1f))
                    // The gift amount is checked before anything is launched, so invalid input
                    // never reaches the server.
                    Button(onClick = {
                        val amount = giftAmount.value.trim().toIntOrNull()
                        if (amount == null || amount <= 0) {
                            // Reached for "abc", "0", "-5" or an empty field; " 20 " is trimmed
                            // and accepted as 20.
                            message.value = "Укажите целое число GB."
                        } else {
                            // Uses the selected client's full_name, and falls back to the
                            // profile's client_name when no client is selected or the name is
                            // blank.
                            val clientName = selectedClient?.optString("full_name").orEmpty().ifBlank { selectedProfile.optString("client_name") }
                            scope.launch {
                                giftVpnAndRefresh(api, token.value, selectedProfile, amount, clientName, context, busy, clientQuery, userOrNull, profileQuery, serverNodes, globalAccessOrNull, clients, profiles, selectedClientId, selectedProfileId, configName, serverNodeId, country, mode, securityMode, status, trafficLimit, trafficUsed, speedMbps, speedLimitEnabled, quotaMode, expiresAt, notes, message)
                            }
                        }
                    }, enabled = !busy.value) { Text("Подарить") }
                }
            }
        }
        item {
            // The title shows the loaded profile's id, or names the client that a new profile will
            // be created for ("не выбран" if none).
            VpnProfileEditor(
                title = if (selectedProfileId.intValue != 0) "VPN #${selectedProfileId.intValue}" else "Новый VPN для клиента: " + (selectedClient?.optString("full_name") ?: "не выбран"),
                serverNodes = serverNodes.value,
                busy = busy.value,
                configName = configName, serverNodeId = serverNodeId, country = country, mode = mode, securityMode = securityMode, status = status,
                trafficLimit = trafficLimit, trafficUsed = trafficUsed, speedMbps = speedMbps, speedLimitEnabled = speedLimitEnabled, quotaMode = quotaMode,
                expiresAt = expiresAt, notes = notes,
                onPreset = NativeVpnPresetApplier(mode, securityMode, quotaMode, trafficLimit, speedMbps, speedLimitEnabled, status, expiresAt, notes),
                onSave = {
                    scope.launch {
                        // After a successful save the callback reloads everything and then refills
                        // the editor from the reloaded list. If the saved id is not in that list,
                        // the server's reply itself is loaded.
                        saveVpnProfile(api, token.value, busy, message, selectedClientId.intValue, selectedProfileId.intValue, configName, serverNodeId, country, mode, securityMode, status, trafficLimit, trafficUsed, speedMbps, speedLimitEnabled, quotaMode, expiresAt, notes) { saved ->
                            refreshAll(api, token.value, clientQuery, user, profileQuery, serverNodes, globalAccess, clients, profiles, selectedClientId, selectedProfileId, configName, serverNodeId, country, mode, securityMode, status, trafficLimit, trafficUsed, speedMbps, speedLimitEnabled, quotaMode, expiresAt, notes)
                            fill(profiles.value.firstOrNull { it.optInt("id") == saved.optInt("id") } ?: saved)
                        }
                    }
                },
            )
        }
    }

    // Confirming closes the dialog first, then deletes the client by id in a coroutine.
    clientToDelete.value?.let { client ->
        AlertDialog(
            onDismissRequest = { clientToDelete.value = null },
            title = { Text("Удалить клиента?") },
            text = { Text(client.optString("full_name").ifBlank { "#" + client.optInt("id") }) },
            confirmButton = {
                TextButton(onClick = {
                    clientToDelete.value = null
                    scope.launch {
                        deleteClientAndRefresh(api, token.value, client.optInt("id"), busy, selectedClientId, selectedProfileId, configName, serverNodeId, country, mode, securityMode, status, trafficLimit, trafficUsed, speedMbps, speedLimitEnabled, quotaMode, expiresAt, notes, clientQuery, user, profileQuery, serverNodes, globalAccess, clients, profiles, message)
                    }
                }) { Text("Удалить", color = VpnAdminRed) }
            },
            dismissButton = { TextButton(onClick = { clientToDelete.value = null }) { Text("Отмена") } },
        )
    }
    // Shown while confirmBulk holds text; both buttons and a dismiss clear it, which closes the
    // dialog.
    if (confirmBulk.value.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { confirmBulk.value = "" },
            title = { Text(confirmBulk.value) },
            confirmButton = {
                TextButton(onClick = {
                    confirmBulk.value = ""
                    scope.launch {
                        // The ticked ids are copied to a list when the user confirms, so ticks
                        // changed during the deletion do not change what gets deleted.
                        deleteSelectedVpns(selectedProfileIds.value.toList(), busy, api, token.value, selectedProfileIds, selectedProfileId, configName, serverNodeId, country, mode, securityMode, status, trafficLimit, trafficUsed, speedMbps, speedLimitEnabled, quotaMode, expiresAt, notes, selectedClientId, clientQuery, user, profileQuery, serverNodes, globalAccess, clients, profiles, message)
                    }
                }) { Text("Удалить выбранные", color = VpnAdminRed) }
            },
            dismissButton = { TextButton(onClick = { confirmBulk.value = "" }) { Text("Отмена") } },
        )
    }
}

/**
 * The bulk action's first step: with nothing selected says so in [message]; otherwise stores
 * [confirm] in [confirmBulk], which opens the confirmation dialog.
 */
internal fun runBulk(
    selectedIds: MutableState<Set<Int>>,
    message: MutableState<String>,
    confirmBulk: MutableState<String>,
    confirm: String,
) {
    // With an empty set the text is ignored: "Ничего не выбрано." is shown and the dialog stays
    // closed.
    if (selectedIds.value.isEmpty()) message.value = "Ничего не выбрано." else confirmBulk.value = confirm
}

/**
 * Creates the editor's profile for the selected client, or saves the loaded one; then [afterSave]
 * reloads with the server's copy. Message "VPN создан." / "VPN сохранён." or the error.
 */
internal suspend fun saveVpnProfile(
    api: NativeVpnApi,
    token: String,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    clientId: Int,
    profileId: Int,
    configName: MutableState<String>,
    serverNodeId: MutableState<String>,
    country: MutableState<String>,
    mode: MutableState<String>,
    securityMode: MutableState<String>,
    status: MutableState<String>,
    trafficLimit: MutableState<String>,
    trafficUsed: MutableState<String>,
    speedMbps: MutableState<String>,
    speedLimitEnabled: MutableState<Boolean>,
    quotaMode: MutableState<String>,
    expiresAt: MutableState<String>,
    notes: MutableState<String>,
    afterSave: suspend (JSONObject) -> Unit,
) {
    // A new profile needs a client, but an existing profile does not, because profileId alone is
    // enough to patch it.
    if (profileId == 0 && clientId == 0) {
        message.value = "Выберите клиента для нового VPN."
        return
    }
    busy.value = true
    try {
        // Built from the holders' current text when Save is pressed, so edits typed just before
        // are included.
        val payload = nativeVpnProfilePayload(clientId, configName.value, serverNodeId.value, country.value, mode.value, securityMode.value, status.value, trafficLimit.value, trafficUsed.value, speedMbps.value, speedLimitEnabled.value, quotaMode.value, expiresAt.value, notes.value)
        // profileId 0 creates a profile; any other value patches that id.
        val result = if (profileId == 0) api.createVpnProfile(token, payload) else api.patchVpnProfile(token, profileId, payload)
        // The reply may wrap the profile in "vpn_profile" or return it bare, and either form is
        // passed on.
        afterSave(result.optJSONObject("vpn_profile") ?: result)
        // Set after afterSave, so a reload that throws replaces the success text with its error,
        // and this text overrides any message the reload wrote.
        message.value = if (profileId == 0) "VPN создан." else "VPN сохранён."
    } catch (error: Exception) {
        message.value = error.message ?: "Ошибка сохранения VPN"
    } finally {
        busy.value = false
    }
}

/**
 * The entered code lives only in this form and reaches the caller only through onLogin.
 */
@Composable
private fun VpnAdminLogin(busy: Boolean, message: String, onLogin: (String) -> Unit) {
    val code = remember { mutableStateOf("") }
    Column(modifier = Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Клиенты + VPN", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text("Войдите кодом приложения из панели администратора.", color = VpnAdminMuted)
        VpnAdminField(code, "Код приложения")
        // Disabled while busy or while the code is blank; the code is passed as typed, and
        // NativeVpnApi.loginByCode receives it.
        Button(onClick = { onLogin(code.value) }, enabled = !busy && code.value.isNotBlank()) { Text("Войти") }
        if (busy) Text("Выполняется…", color = VpnAdminMuted)
        if (message.isNotBlank()) Text(message, color = VpnAdminRed)
    }
}

/**
 * Single-line field that writes every keystroke straight into the given state.
 */
@Composable
private fun VpnAdminField(state: MutableState<String>, label: String, modifier: Modifier = Modifier.fillMaxWidth()) {
    OutlinedTextField(value = state.value, onValueChange = { state.value = it }, label = { Text(label) }, singleLine = true, modifier = modifier)
}

/**
 * Holds no state of its own: it writes into the caller's holders, and only onPreset and onSave
 * reach outside it.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun VpnProfileEditor(
    title: String,
    serverNodes: List<JSONObject>,
    busy: Boolean,
    configName: MutableState<String>,
    serverNodeId: MutableState<String>,
    country: MutableState<String>,
    mode: MutableState<String>,
    securityMode: MutableState<String>,
    status: MutableState<String>,
    trafficLimit: MutableState<String>,
    trafficUsed: MutableState<String>,
    speedMbps: MutableState<String>,
    speedLimitEnabled: MutableState<Boolean>,
    quotaMode: MutableState<String>,
    expiresAt: MutableState<String>,
    notes: MutableState<String>,
    onPreset: (String) -> Unit,
    onSave: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each preset button passes its key to onPreset, which then rewrites the matching
            // editor fields.
            NativeVpnPresets.forEach { (key, label) -> OutlinedButton(onClick = { onPreset(key) }) { Text(label) } }
        }
        VpnAdminField(configName, "Название конфига")
        Text("Сервер", color = VpnAdminMuted)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            serverNodes.forEach { node ->
                val id = node.optInt("id").toString()
                val label = node.optString("name") + " · " + node.optString("country")
                // The chosen node is drawn as a filled Button, and tapping it again clears the
                // choice.
                if (serverNodeId.value == id) {
                    Button(onClick = { serverNodeId.value = "" }) { Text(label) }
                } else {
                    // Choosing a node copies its country only when the country field is empty, so
                    // a typed country is kept.
                    OutlinedButton(onClick = {
                        serverNodeId.value = id
                        if (country.value.isBlank()) country.value = node.optString("country")
                    }) { Text(label) }
                }
            }
        }
        VpnAdminField(country, "Страна")
        VpnAdminField(mode, "Режим")
        VpnAdminField(securityMode, "Режим защиты")
        VpnAdminField(status, "Статус")
        VpnAdminField(quotaMode, "Квота")
        VpnAdminField(trafficLimit, "Лимит трафика, GB")
        VpnAdminField(trafficUsed, "Израсходовано, GB")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = speedLimitEnabled.value, onCheckedChange = { speedLimitEnabled.value = it })
            Text("Ограничить скорость")
        }
        VpnAdminField(speedMbps, "Скорость, Мбит/с")
        VpnAdminField(expiresAt, "Действует до (ГГГГ-ММ-ДД)")
        VpnAdminField(notes, "Заметки")
        Button(onClick = onSave, enabled = !busy) { Text("Сохранить VPN") }
    }
}

/**
 * State strings not in this map are shown as they are.
 */
private val VpnStateLabels = mapOf("none" to "VPN нет", "active" to "VPN активен", "paused" to "VPN на паузе")

/** One client in the picker: name, contacts, its VPN count and state; tap selects, a button deletes. */
internal fun ClientRow(client: JSONObject, profiles: List<JSONObject>, selected: Boolean, vpnState: String, onSelect: () -> Unit, onDelete: () -> Unit, composer: Composer, changed: Int) {
    // The card's tap selects the client, while its delete button reports the client through
    // onDelete.
    val content: @Composable () -> Unit = {
        Card(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onSelect),
            border = if (selected) BorderStroke(2.dp, VpnAdminBlue) else null,
            colors = CardDefaults.cardColors(),
        ) {
            Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(client.optString("full_name").ifBlank { "#" + client.optInt("id") }, fontWeight = FontWeight.SemiBold)
                    // A blank phone or email is dropped; when both are blank the contacts line is
                    // left out.
                    val contacts = listOf(client.optString("phone"), client.optString("email")).filter { it.isNotBlank() }
                    if (contacts.isNotEmpty()) Text(contacts.joinToString(" · "), color = VpnAdminMuted, fontSize = 13.sp)
                    // For example, two profiles in state "paused" read "VPN: 2 · VPN на паузе".
                    Text("VPN: ${profiles.size} · " + (VpnStateLabels[vpnState] ?: vpnState), fontSize = 13.sp)
                }
                TextButton(onClick = onDelete) { Text("Удалить клиента", color = VpnAdminRed) }
            }
        }
    }
    (content as (Composer, Int) -> Unit).invoke(composer, 0)
}

/** One VPN profile: name, client, node, state, expiry and traffic, a check box and its actions. */
internal fun VpnProfileRow(profile: JSONObject, node: JSONObject?, selected: Boolean, checked: Boolean, onSelect: () -> Unit, onToggleSelect: () -> Unit, onPauseResume: () -> Unit, onDownload: () -> Unit, onDelete: () -> Unit, composer: Composer, changed: Int) {
    // Only the text column selects the profile; the checkbox and the three buttons each have their
    // own handler.
    val content: @Composable () -> Unit = {
        Card(
            modifier = Modifier.fillMaxWidth(),
            border = if (selected) BorderStroke(2.dp, VpnAdminBlue) else null,
        ) {
            Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = checked, onCheckedChange = { onToggleSelect() })
                    Column(modifier = Modifier.weight(1f).clickable(onClick = onSelect)) {
                        Text(profile.optString("config_name").ifBlank { "VPN #" + profile.optInt("id") }, fontWeight = FontWeight.SemiBold)
                        Text(profile.optString("client_name"), color = VpnAdminMuted, fontSize = 13.sp)
                    }
                }
                val nodeName = node?.optString("name").orEmpty()
                // The node's country is used first, then the profile's own; with no node and
                // country "DE" the line reads "Узел: DE", and with neither it reads "не выбран".
                val place = listOf(nodeName, node?.optString("country").orEmpty().ifBlank { profile.optString("country") }).filter { it.isNotBlank() }
                Text("Узел: " + place.joinToString(" · ").ifBlank { "не выбран" }, fontSize = 13.sp)
                // The pause button's label follows vpnState, so a paused profile offers
                // Возобновить instead of Пауза.
                val paused = vpnState(profile) == "paused"
                // The expiry part is added only when expires_at is non-blank.
                Text("Статус: " + vpnState(profile) + profile.optString("expires_at").takeIf { it.isNotBlank() }?.let { " · до $it" }.orEmpty(), fontSize = 13.sp)
                VpnTrafficLine(vpnTrafficStats(profile))
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    TextButton(onClick = onPauseResume) { Text(if (paused) "Возобновить" else "Пауза") }
                    TextButton(onClick = onDownload) { Text("Скачать") }
                    TextButton(onClick = onDelete) { Text("Удалить", color = VpnAdminRed) }
                }
            }
        }
    }
    (content as (Composer, Int) -> Unit).invoke(composer, 0)
}

@Composable
private fun VpnTrafficLine(stats: VpnTrafficStats) {
    // With a limit it shows used against limit, the remaining amount and a bar filled to
    // stats.ratio; without one it shows only the actual usage.
    if (stats.hasLimit) {
        Text("Трафик: ${trimNumber(stats.packageUsedGb)} из ${trimNumber(stats.limitGb)} GB, осталось ${trimNumber(stats.remainingGb)} GB", fontSize = 13.sp)
        LinearProgressIndicator(progress = { stats.ratio }, modifier = Modifier.fillMaxWidth())
    } else {
        Text("Трафик: ${trimNumber(stats.actualUsedGb)} GB, без лимита", fontSize = 13.sp)
    }
}

/** The panel of the selected VPN: its client, and the actions on it. */
@OptIn(ExperimentalLayoutApi::class)
internal fun vpnSelectedActionsContent(
    client: JSONObject,
    profile: JSONObject,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    title: String,
    onSelectClient: (JSONObject) -> Unit,
    onExtend: () -> Unit,
    onTogglePause: (JSONObject) -> Unit,
    onClose: () -> Unit,
    onDownload: () -> Unit,
    onClearChecks: () -> Unit,
    onBackToList: () -> Unit,
    composer: Composer,
    flags: Int,
) {
    // A blue-bordered card with the title, an optional client button, and the action buttons
    // wrapped by FlowRow.
    val content: @Composable () -> Unit = {
        Card(modifier = Modifier.fillMaxWidth(), border = BorderStroke(1.dp, VpnAdminBlue)) {
            Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(title, fontWeight = FontWeight.Bold)
                // The client button appears only when the client object has at least one key, so
                // the empty fallback from the caller hides it.
                if (client.length() > 0) TextButton(onClick = { onSelectClient(client) }) { Text("Клиент: " + client.optString("full_name")) }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    OutlinedButton(onClick = onEdit) { Text("В редактор") }
                    // The label follows the profile's current state: a paused profile offers to
                    // switch the VPN on, and any other state offers to pause it.
                    OutlinedButton(onClick = { onTogglePause(profile) }) { Text(if (vpnState(profile) == "paused") "Включить VPN" else "Приостановить VPN") }
                    OutlinedButton(onClick = onExtend) { Text("+30 дней") }
                    OutlinedButton(onClick = onDownload) { Text("Скачать .conf") }
                    OutlinedButton(onClick = onDelete) { Text("Удалить этот VPN", color = VpnAdminRed) }
                    TextButton(onClick = onClearChecks) { Text("Снять отметки") }
                    TextButton(onClick = onClose) { Text("Закрыть") }
                    TextButton(onClick = onBackToList) { Text("К списку") }
                }
            }
        }
    }
    (content as (Composer, Int) -> Unit).invoke(composer, 0)
}
