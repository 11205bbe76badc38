package com.taldemex.cabinet

import android.graphics.Bitmap
import android.graphics.Paint
import android.util.Base64
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// The cabinet's Services tab: support forms (an A4 document with a signature), the client's own
// requests, and the workshop (QR short links, social links, domain redirects, domain search).

/** The support forms a client can send; a home ad names one by its key. */
internal val SupportForms = listOf(
    SupportFormOption(
        "internet_service", "Подключение интернета и ТВ", requiresIdentityCard = true,
        fields = listOf(
            SupportFieldSpec("full_name", "ФИО", required = true),
            SupportFieldSpec("phone", "Телефон", type = "phone", required = true),
            SupportFieldSpec("address", "Адрес подключения", required = true, lines = 2),
            SupportFieldSpec("tariff", "Тариф", type = "select", options = listOf("Интернет", "Интернет + ТВ", "ТВ")),
            SupportFieldSpec("comment", "Комментарий", lines = 3),
        ),
    ),
    SupportFormOption(
        "tech_support", "Техническая неисправность", requiresIdentityCard = false,
        fields = listOf(
            SupportFieldSpec("phone", "Телефон", type = "phone", required = true),
            SupportFieldSpec("problem", "Описание неисправности", required = true, lines = 4),
        ),
    ),
    SupportFormOption(
        "contract_change", "Изменение договора", requiresIdentityCard = true,
        fields = listOf(
            SupportFieldSpec("full_name", "ФИО", required = true),
            SupportFieldSpec("change", "Что изменить", type = "select", required = true, options = listOf("Тариф", "Адрес", "Владелец", "Расторжение")),
            SupportFieldSpec("details", "Подробности", lines = 3),
        ),
    ),
)

private val ServicesSections = listOf("Формы", "Мои заявки", "QR ссылки", "Соцсети", "Редиректы", "Домены")

/** Why [form] cannot go out yet (a required field or the identity card left blank), or null. */
internal fun supportFormMissing(form: SupportFormOption, values: Map<String, String>, cardIdNumber: String): String? {
    form.fields.firstOrNull { it.required && values[it.key].isNullOrBlank() }?.let { return "Заполните поле «${it.label}»" }
    if (form.requiresIdentityCard && cardIdNumber.isBlank()) return "Укажите номер удостоверения личности"
    return null
}

/** The text of the form's one A4 page: the form, the client, every field, the card number and the signature line. */
internal fun supportFormA4Document(
    form: SupportFormOption,
    client: JSONObject,
    values: Map<String, String>,
    cardIdNumber: String,
    signatureText: String,
    drawn: Boolean,
): String = buildString {
    appendLine(form.label.uppercase())
    appendLine("Заявление клиента")
    appendLine()
    appendLine("Клиент: ${client.optString("full_name").ifBlank { client.optString("display_name") }} (${client.optString("client_code")})")
    client.optString("unique_public_id").takeIf { it.isNotBlank() }?.let { appendLine("ID клиента: $it") }
    appendLine("Дата: ${SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(Date())}")
    appendLine()
    form.fields.forEach { appendLine("${it.label}: ${values[it.key]?.trim().orEmpty().ifBlank { "—" }}") }
    if (form.requiresIdentityCard) appendLine("Удостоверение личности: ${cardIdNumber.trim()}")
    appendLine()
    append("Подпись: ")
    append(listOfNotNull(signatureText.trim().takeIf { it.isNotBlank() }, "(от руки)".takeIf { drawn }).joinToString(" ").ifBlank { "—" })
}

/** The drawn signature as a PNG data URL over a pad of [size] pixels; "" when nothing is drawn. */
internal fun signatureDataUrl(strokes: List<List<Offset>>, size: IntSize): String {
    if (strokes.none { it.isNotEmpty() } || size.width <= 0 || size.height <= 0) return ""
    val bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.BLACK
        strokeWidth = 4f
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    strokes.forEach { stroke ->
        stroke.zipWithNext { a, b -> canvas.drawLine(a.x, a.y, b.x, b.y, paint) }
        if (stroke.size == 1) canvas.drawPoint(stroke[0].x, stroke[0].y, paint)
    }
    val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    return "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP)
}

/** The request delete that waits for the user's yes (the Services tab's dialog). */
private val pendingServiceDelete = mutableStateOf<(() -> Unit)?>(null)

/** The delete of a request row (the row's "Удалить"): asks first, then deletes. */
internal fun deleteServiceAction(row: JSONObject, scope: CoroutineScope, onMessage: (String) -> Unit, reload: () -> Unit, token: String): () -> Unit =
    { pendingServiceDelete.value = ServicesDeleteAction(row, scope, onMessage, reload, token) }

/**
 * The Services tab. [serviceTypes] holds the client's requests (the cabinet's service-types list);
 * [supportFormKey] is the form a home ad asked for, and the form shown.
 */
@Composable
internal fun CabinetServices(
    token: String,
    me: JSONObject,
    serviceTypes: MutableState<List<JSONObject>>,
    supportFormKey: MutableState<String>,
    onMessage: (String) -> Unit,
    reload: () -> Unit,
) {
    val section = remember { mutableStateOf(ServicesSections.first()) }
    val scope = rememberCoroutineScope()
    val workshop = rememberWorkshopState(token, onMessage)
    LaunchedEffect(token, me) {
        try {
            serviceTypes.value = Spi4kaApi.serviceTypes(token).objects()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            onMessage(e.message ?: "Заявки не загрузились")
        }
    }
    // A fresh cabinet payload is the server's word on what is left: nothing stays hidden.
    LaunchedEffect(me) {
        workshop.hiddenShortLinkIds.value = emptySet()
        workshop.hiddenSocialPlatforms.value = emptySet()
    }
    LaunchedEffect(supportFormKey.value) { if (supportFormKey.value.isNotBlank()) section.value = ServicesSections.first() }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            LazyRow(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(ServicesSections) { name -> Chip(name, section.value == name) { section.value = name } }
            }
        }
        when (section.value) {
            "Формы" -> item { SupportFormCard(token, me, supportFormKey, onMessage, reload) }
            "Мои заявки" -> myRequests(serviceTypes.value, scope, onMessage, reload, token)
            else -> workshopSection(section.value, workshop, token, me, onMessage, reload)
        }
    }
    WorkshopDialogs(workshop, token, onMessage, reload)
    pendingServiceDelete.value?.let { delete ->
        AlertDialog(
            onDismissRequest = { pendingServiceDelete.value = null },
            title = { Text("Удалить заявку?", color = TextMain, fontWeight = FontWeight.Black) },
            confirmButton = {
                TextButton(onClick = { pendingServiceDelete.value = null; delete() }) { Text("Удалить", color = Red, fontWeight = FontWeight.Black) }
            },
            dismissButton = {
                TextButton(onClick = { pendingServiceDelete.value = null }) { Text("Отмена", color = TextSoft, fontWeight = FontWeight.Bold) }
            },
            containerColor = CabinetCard,
        )
    }
}

private fun LazyListScope.myRequests(rows: List<JSONObject>, scope: CoroutineScope, onMessage: (String) -> Unit, reload: () -> Unit, token: String) {
    if (rows.isEmpty()) item { Text("Заявок пока нет.", color = TextSoft, fontSize = 12.sp) }
    items(
        rows.size,
        key = ServicesItemKey({ (it as JSONObject).optInt("id") }, rows),
        contentType = ServicesItemContentType(ServicesNullContentType, rows),
    ) { index -> ServicesItemContent(rows, scope, onMessage, reload, token, this, index) }
}

@Composable
internal fun WorkshopCard(title: String, content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth().background(CabinetCard, RoundedCornerShape(18.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, color = TextMain, fontSize = 17.sp, fontWeight = FontWeight.Black)
        content()
    }
}

@Composable
private fun SupportFormCard(token: String, me: JSONObject, supportFormKey: MutableState<String>, onMessage: (String) -> Unit, reload: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val form = SupportForms.firstOrNull { it.key == supportFormKey.value } ?: SupportForms.first()
    val fieldValues = remember(form.key) { mutableStateOf(form.fields.associate { it.key to "" }) }
    val signatureText = remember { mutableStateOf("") }
    val cardIdNumber = remember { mutableStateOf("") }
    val signatureStrokes = remember { mutableStateListOf<List<Offset>>() }
    val padSize = remember { mutableStateOf(IntSize.Zero) }
    val preview = remember { mutableStateOf<List<CsDocumentPage>?>(null) }
    fun document() = supportFormA4Document(form, me, fieldValues.value, cardIdNumber.value, signatureText.value, signatureStrokes.isNotEmpty())

    WorkshopCard("Заявка в поддержку") {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(SupportForms) { option -> Chip(option.label, option.key == form.key) { supportFormKey.value = option.key } }
        }
        form.fields.forEach { field ->
            val value = fieldValues.value[field.key].orEmpty()
            val set: (String) -> Unit = { fieldValues.value = fieldValues.value + (field.key to it) }
            if (field.options.isNotEmpty()) {
                Text(field.label + if (field.required) " *" else "", color = TextSoft, fontSize = 12.sp)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(field.options) { option -> Chip(option, value == option) { set(option) } }
                }
            } else {
                OutlinedTextField(
                    value = value,
                    onValueChange = set,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(field.label + if (field.required) " *" else "") },
                    singleLine = field.lines <= 1,
                    minLines = field.lines,
                    keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = if (field.type == "phone") KeyboardType.Phone else KeyboardType.Text),
                )
            }
        }
        if (form.requiresIdentityCard) CabinetField(cardIdNumber, "Номер удостоверения личности")
        CabinetField(signatureText, "Подпись (ФИО)")
        Text("Распишитесь пальцем:", color = TextSoft, fontSize = 12.sp)
        SignaturePad(signatureStrokes, padSize)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SmallButton("Очистить подпись") { signatureStrokes.clear() }
            SmallButton("Лист A4") {
                val payload = JSONObject().put("signature_data_url", signatureDataUrl(signatureStrokes, padSize.value))
                preview.value = if (preview.value == null) csDocumentPages(JSONObject().put("message", document()).put("payload_text", payload.toString())) else null
            }
        }
        preview.value?.let { pages ->
            CsDocumentPages(pages) {
                scope.launch {
                    onMessage(csSupportDocumentBlockSaveResult { csSaveDocumentPages(context, 0, pages) }
                        .fold({ "Страницы сохранены: $it" }, { it.message ?: "Ошибка сохранения документа" }))
                }
            }
        }
        CabinetButton("Отправить форму") {
            val missing = supportFormMissing(form, fieldValues.value, cardIdNumber.value)
            if (missing != null) {
                onMessage(missing)
                return@CabinetButton
            }
            val submit = ServicesFormSubmit(
                onMessage, reload, form, signatureDataUrl(signatureStrokes, padSize.value), document(), me, token,
                signatureStrokes, fieldValues, signatureText, cardIdNumber,
            )
            preview.value = null
            scope.launch { submit(this) }
        }
    }
}

/** A pad the client signs on with a finger; each drag is one stroke. */
@Composable
private fun SignaturePad(strokes: SnapshotStateList<List<Offset>>, size: MutableState<IntSize>) {
    Canvas(
        Modifier.fillMaxWidth().height(140.dp)
            .background(Color.White, RoundedCornerShape(12.dp))
            .border(1.dp, Gold, RoundedCornerShape(12.dp))
            .onSizeChanged { size.value = it }
            .testTag("signature-pad")
            .pointerInput(strokes) {
                detectDragGestures(
                    onDragStart = { strokes.add(listOf(it)) },
                    onDrag = { change, _ -> strokes[strokes.lastIndex] = strokes.last() + change.position },
                )
            },
    ) {
        strokes.forEach { stroke ->
            stroke.zipWithNext { a, b -> drawLine(Color.Black, a, b, strokeWidth = 4f) }
        }
    }
}
