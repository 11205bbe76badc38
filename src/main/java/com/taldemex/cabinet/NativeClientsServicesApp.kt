package com.taldemex.cabinet

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The clients-and-services admin ("Услуги и заявки"): service requests with their status, note,
 * reminder and replies, the clients and their services. It signs in with an app code unless the
 * admin hub's login has already seeded its token. [initialServiceType] narrows the requests to one
 * service type ("" = all); [onRequestsChanged] runs after a request is saved, answered or deleted
 * (the hub refreshes its new-form badge there).
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun NativeClientsServicesApp(initialServiceType: String = "", onRequestsChanged: () -> Unit = {}) {
    // The context is captured once here. It builds the API client, the dial intent, the polling
    // schedule and the saving of document pages.
    val context = LocalContext.current
    // `remember` keeps one `CsApi` across recompositions. Its stored `token` and `cachedUser` seed
    // the initial state below, so a token that is already stored skips the login form.
    val api = remember { CsApi(context) }
    val scope = rememberCoroutineScope()
    // A null token becomes "", so a missing token shows the login form. Assigning a non-blank
    // token switches the `Surface` to the workbench branch.
    var token by remember { mutableStateOf(api.token.orEmpty()) }
    // `busy` and `message` are shared by every action on the screen. Each action button is
    // disabled while `busy` is true, which prevents overlapping launches from the same screen.
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    // This may be null. The header line under the title is drawn only when a user is present.
    val user = remember { mutableStateOf(api.cachedUser) }
    val query = remember { mutableStateOf("") }
    // An empty string means no status filter. It matches the key of the "Все" chip that is
    // prepended to `CsRequestStatuses` below.
    val statusFilter = remember { mutableStateOf("") }
    val requests = remember { mutableStateOf(emptyList<JSONObject>()) }
    // A value of 0 means no request is selected. The lookup of `selectedRequest` also requires an
    // id above 0, so a row whose id is missing (`optInt` returns 0) can never be selected.
    val selectedRequestId = remember { mutableIntStateOf(0) }
    // This field and the ones up to `reminderWeekly` form the editable form for the selected
    // request. `fillRequestForm` writes all of them together, and the save and reply actions read
    // them.
    val requestStatus = remember { mutableStateOf("new") }
    val operatorNote = remember { mutableStateOf("") }
    val replyText = remember { mutableStateOf("") }
    val reminderDate = remember { mutableStateOf("") }
    val reminderWeekly = remember { mutableStateOf(false) }
    // The selected client is shared by two parts of the screen. `fillRequest` receives it, so
    // picking a request can also change which client is selected in the Клиенты section.
    val selectedClientId = remember { mutableIntStateOf(0) }
    val clientQuery = remember { mutableStateOf("") }
    val clients = remember { mutableStateOf(emptyList<JSONObject>()) }
    // `services` lists the selected client's services. The states that follow are the service edit
    // form, which `fillServiceForm` fills from one service object or clears with null.
    val services = remember { mutableStateOf(emptyList<JSONObject>()) }
    val selectedServiceId = remember { mutableIntStateOf(0) }
    val serviceName = remember { mutableStateOf("") }
    val serviceStatus = remember { mutableStateOf("active") }
    val servicePeriod = remember { mutableStateOf("month") }
    val serviceMonthly = remember { mutableStateOf("") }
    val serviceDiscounted = remember { mutableStateOf("") }
    val serviceYearly = remember { mutableStateOf("") }
    val serviceNote = remember { mutableStateOf("") }
    val serviceNotes = remember { mutableStateOf("") }
    // This holds the request that is waiting for delete confirmation. Any non-null value shows the
    // `AlertDialog` at the bottom of the function.
    var confirmDelete by remember { mutableStateOf<JSONObject?>(null) }
    // This toggles the document pages panel. It is reset to false whenever another request is
    // picked or the form is cleared, so the panel never stays open for a different request.
    var showDocument by remember { mutableStateOf(false) }

    // The form state holders are bound here, so callers pass only a request object, or null to
    // clear the form.
    val fillRequestForm: (JSONObject?) -> Unit = { fillRequest(selectedRequestId, requestStatus, operatorNote, replyText, reminderDate, reminderWeekly, selectedClientId, it) }
    // This works the same way for the service form. The picker and the clear actions call it with
    // one service, or with null.
    val fillServiceForm: (JSONObject?) -> Unit = {
        fillService(selectedServiceId, serviceName, serviceStatus, servicePeriod, serviceMonthly, serviceDiscounted, serviceYearly, serviceNote, serviceNotes, it)
    }
    // The state is read when the coroutine runs rather than when the lambda is built, so the
    // services of the client selected at tap time are loaded.
    val loadServices: () -> Unit = {
        scope.launch {
            refreshServicesWithMessage(busy, api, token, selectedClientId, services, selectedServiceId, serviceName, serviceStatus, servicePeriod, serviceMonthly, serviceDiscounted, serviceYearly, serviceNote, serviceNotes, message)
        }
    }
    val loadRequests: () -> Unit = {
        scope.launch {
            // `initialServiceType` restricts the list to one service type. `query` and
            // `statusFilter` are passed as state holders, so the search uses whatever is typed or
            // chosen at the moment of the call.
            csWorkbenchRequestsRefresh(busy, api, token, initialServiceType, context, query, statusFilter, requests, selectedRequestId, requestStatus, operatorNote, replyText, reminderDate, reminderWeekly, selectedClientId, message)
        }
    }
    val refreshWorkbench: () -> Unit = {
        scope.launch {
            // This is the full reload behind the "Обновить" button and the first entry. It
            // receives every state holder in the screen: user, requests, request form, clients and
            // service form.
            csWorkbenchRefresh(
                busy, api, token, initialServiceType, user, context, query, statusFilter, requests, selectedRequestId, requestStatus, operatorNote, replyText,
                reminderDate, reminderWeekly, selectedClientId, clientQuery, clients, services, selectedServiceId, serviceName, serviceStatus, servicePeriod,
                serviceMonthly, serviceDiscounted, serviceYearly, serviceNote, serviceNotes, message
            )
        }
    }

    Surface(Modifier.fillMaxSize()) {
        // The token alone decides the branch. There is no separate logged-in flag.
        if (token.isBlank()) {
            Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Услуги и заявки", style = MaterialTheme.typography.headlineSmall)
                Text("Введите код входа в приложение из панели.")
                OutlinedTextField(code.value, { code.value = it }, Modifier.fillMaxWidth(), label = { Text("Код входа") }, singleLine = true)
                // The button is enabled only when the screen is idle and a code is entered. On
                // success the callback stores the token and schedules request polling. The token
                // change then recomposes into the workbench branch, and that start of the
                // `LaunchedEffect` triggers the first load.
                Button(
                    onClick = {
                        scope.launch(block = CsLoginSubmit(api, { token = it; csScheduleServiceRequestPolling(context) }, busy, message, code))
                    },
                    enabled = !busy.value && code.value.isNotBlank(),
                ) { Text("Войти") }
                if (message.value.isNotBlank()) Text(message.value)
            }
        } else {
        // The effect is keyed on `token`, so it runs when the workbench first appears and again if
        // the token changes. Ordinary recompositions do not reload.
        LaunchedEffect(token) { refreshWorkbench() }
        // The whole workbench scrolls vertically. The `LazyColumn`s nested inside need a bounded
        // height, which their `heightIn(max = …)` provides.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Услуги и заявки", style = MaterialTheme.typography.headlineSmall)
                    // The full name is shown when it is present. A blank `full_name` falls back to
                    // `username`.
                    user.value?.let { Text(csText(it, "full_name").ifBlank { csText(it, "username") }, style = MaterialTheme.typography.bodySmall) }
                }
                OutlinedButton(onClick = refreshWorkbench, enabled = !busy.value) { Text("Обновить") }
            }
            if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (message.value.isNotBlank()) Text(message.value, color = MaterialTheme.colorScheme.primary)

            Text("Заявки", style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(query.value, { query.value = it }, Modifier.fillMaxWidth(), label = { Text("Поиск заявок") }, singleLine = true)
            // Tapping a chip sets the filter and reloads at once. Typed search text is applied
            // only by that reload or by the "Найти заявки" button.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                (listOf("" to "Все") + CsRequestStatuses).forEach { (key, label) ->
                    FilterChip(selected = statusFilter.value == key, onClick = { statusFilter.value = key; loadRequests() }, label = { Text(label) })
                }
                OutlinedButton(onClick = loadRequests, enabled = !busy.value) { Text("Найти заявки") }
            }
            val requestRows = requests.value
            if (requestRows.isEmpty()) Text("Заявок нет.")
            // Picking a card fills the form and hides the document panel. The delete callback only
            // stores the request, and the actual deletion waits for the dialog.
            val requestContent = CsRequestsCardItemContent(requestRows, selectedRequestId.intValue, { fillRequestForm(it); showDocument = false }, { confirmDelete = it })
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 320.dp)) {
                // The item key comes from each row's id. When the key function yields null, the
                // index is used instead.
                items(
                    count = requestRows.size,
                    key = CsRequestsCardKey({ (it as JSONObject).optInt("id") }, requestRows).let { key -> { index: Int -> key(index) ?: index } },
                    contentType = CsRequestsCardContentType(CsRequestsCardNullContentType(), requestRows),
                ) { index -> requestContent(this, index) }

            }

            // The selection is resolved only against the rows loaded now. If a reload drops that
            // request, the detail card disappears even though `selectedRequestId` keeps its value.
            val selectedRequest = requestRows.firstOrNull { it.optInt("id") == selectedRequestId.intValue && selectedRequestId.intValue > 0 }
            if (selectedRequest != null) {
                // The id is captured here for the save, reply and document callbacks, which may
                // run after the list has changed.
                val id = selectedRequest.optInt("id")
                // The phone comes from `phone`, or from `client_phone` when `phone` is blank.
                // `ACTION_DIAL` opens the dialer prefilled and does not place the call. The flag
                // passed next is false only for the "cancelled" status.
                CsCard(
                    CsRequestDetailCardLambda(
                        selectedRequest, requestStatus.value, { requestStatus.value = it },
                        csText(selectedRequest, "phone").ifBlank { csText(selectedRequest, "client_phone") },
                        { phone -> context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) },
                        requestStatus.value != "cancelled", { requestStatus.value = it },
                        operatorNote.value, { operatorNote.value = it },
                        { showDocument = !showDocument },
                        replyText.value, { replyText.value = it },
                        {
                            scope.launch {
                                // The reminder fields are passed along with `onRequestsChanged`,
                                // so the hub's badge can refresh after a save.
                                saveServiceRequestAction(api, token, id, context, onRequestsChanged, busy, requestStatus, operatorNote, reminderDate, reminderWeekly, requests, selectedRequestId, replyText, selectedClientId, message)
                            }
                        },
                        { confirmDelete = selectedRequest },
                        {
                            scope.launch {
                                // The reply uses the same state holders as the save, plus
                                // `replyText`.
                                sendServiceRequestReply(api, token, id, context, onRequestsChanged, busy, replyText, requestStatus, requests, selectedRequestId, operatorNote, reminderDate, reminderWeekly, selectedClientId, message)
                            }
                        },
                        { fillRequestForm(null); showDocument = false },
                    )
                )
                // The text is not checked here. The accepted shapes are only hinted in the label:
                // a date alone, or a date with hours and minutes.
                OutlinedTextField(reminderDate.value, { reminderDate.value = it }, Modifier.fillMaxWidth(), label = { Text("Напоминание (ГГГГ-ММ-ДД или ГГГГ-ММ-ДД ЧЧ:ММ)") }, singleLine = true)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Switch(reminderWeekly.value, { reminderWeekly.value = it })
                    Text("  Повторять каждую неделю")
                }
                if (showDocument) {
                    // The pages are rebuilt only when a different `JSONObject` becomes selected. A
                    // reload that yields new objects also rebuilds them, while recompositions keep
                    // the same list.
                    val pages = remember(selectedRequest) { csDocumentPages(selectedRequest) }
                    CsDocumentPages(pages) {
                        scope.launch {
                            // On success the message shows the save result. On failure it shows
                            // the exception's message, or a generic text when that message is
                            // null.
                            message.value = csSupportDocumentBlockSaveResult { csSaveDocumentPages(context, id, pages) }
                                .fold({ "Страницы сохранены: $it" }, { it.message ?: "Ошибка сохранения документа" })
                        }
                    }
                }
            }

            Text("Клиенты", style = MaterialTheme.typography.titleMedium)
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(clientQuery.value, { clientQuery.value = it }, Modifier.weight(1f), label = { Text("Поиск клиентов") }, singleLine = true)
                TextButton(
                    onClick = {
                        scope.launch {
                            // The service form states are passed too, alongside the client list
                            // and its search text.
                            reloadClientsAndServices(busy, api, token, clientQuery, clients, selectedClientId, services, selectedServiceId, serviceName, serviceStatus, servicePeriod, serviceMonthly, serviceDiscounted, serviceYearly, serviceNote, serviceNotes, message)
                        }
                    },
                    enabled = !busy.value,
                ) { Text("Найти") }
            }
            val clientRows = clients.value
            if (clientRows.isEmpty()) Text("Клиентов нет.")
            // Selecting a client clears the selected service before loading that client's
            // services, so no service id from the previous client lingers.
            val clientContent = CsClientsCardItemContent(clientRows, selectedClientId.intValue) {
                selectedClientId.intValue = it.optInt("id")
                selectedServiceId.intValue = 0
                loadServices()
            }
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 280.dp)) {
                items(
                    count = clientRows.size,
                    key = CsClientsCardKey({ (it as JSONObject).optInt("id") }, clientRows).let { key -> { index: Int -> key(index) ?: index } },
                    contentType = CsClientsCardContentType(CsClientsCardNullContentType(), clientRows),
                ) { index -> clientContent(this, index) }
            }
            // The same rule as for requests applies: an id above 0, looked up only among the
            // loaded rows.
            val selectedClient = clientRows.firstOrNull { it.optInt("id") == selectedClientId.intValue && selectedClientId.intValue > 0 }
            if (selectedClient != null) {
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // The reset is followed by a reload of the client list. `runCatching`
                            // drops any failure of that reload, so the message from the reset
                            // stays visible.
                            resetClientLoginAttemptsAction(api, token, selectedClient.optInt("id"), busy, message)
                            runCatching { refreshClients(api, token, clientQuery, clients, selectedClientId) }
                        }
                    },
                    enabled = !busy.value,
                ) { Text("Сбросить попытки входа") }
            }
            // With no client selected, the card gets an empty `JSONObject` and the service form is
            // still shown.
            CsCard(
                CsServicesCardLambda(
                    selectedClient ?: JSONObject(), { fillServiceForm(null) }, services.value, selectedServiceId.intValue,
                    { id -> fillServiceForm(services.value.firstOrNull { it.optInt("id").toString() == id }) },
                    serviceName.value, { serviceName.value = it }, servicePeriod.value, { servicePeriod.value = it },
                    serviceMonthly.value, { serviceMonthly.value = it }, serviceNote.value, { serviceNote.value = it },
                    serviceStatus.value, { serviceStatus.value = it },
                    {
                        scope.launch {
                            // The client id is read when the button is tapped, so the service is
                            // saved under the client selected at that moment.
                            saveService(api, token, selectedClientId.intValue, busy, serviceName, serviceStatus, servicePeriod, serviceMonthly, serviceDiscounted, serviceYearly, serviceNote, serviceNotes, selectedServiceId, services, message)
                        }
                    },
                    { scope.launch { deleteClientServiceAndRefresh(api, token, selectedServiceId.intValue, busy, services, selectedServiceId, message, fillServiceForm) } },
                    serviceDiscounted.value, { serviceDiscounted.value = it }, serviceYearly.value, { serviceYearly.value = it },
                    serviceNotes.value, { serviceNotes.value = it },
                    loadServices, { fillServiceForm(null) },
                )
            )
        }
        }
    }

    // The dialog sits outside the `Surface`, so it shows over either branch whenever a request is
    // pending. Dismissing it or choosing "Отмена" only clears the pending request.
    confirmDelete?.let { request ->
        val id = request.optInt("id")
        // On confirm, the pending request is cleared before the coroutine starts, so the dialog
        // closes while the delete is still running.
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            title = { Text("Удалить заявку #$id?") },
            text = { Text("Заявка будет удалена с сервера.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = null
                    scope.launch {
                        // The trailing lambda reloads the requests after the delete, with the
                        // current search text, status filter and `initialServiceType`.
                        deleteServiceRequestAndRefresh(api, token, id, context, onRequestsChanged, busy, selectedRequestId, message, fillRequestForm) {
                            refreshRequests(api, token, initialServiceType, context, query, statusFilter, requests, selectedRequestId, requestStatus, operatorNote, replyText, reminderDate, reminderWeekly, selectedClientId)
                        }
                    }
                }) { Text("Удалить") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = null }) { Text("Отмена") } },
        )
    }
}
