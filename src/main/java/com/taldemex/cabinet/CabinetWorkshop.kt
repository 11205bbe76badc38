/*
 * Builds the Services-tab workshop cards for QR short links, social links, domain redirects and
 * the public domain search. WorkshopState keeps every form field and pending action as Compose
 * state. rememberWorkshopState creates that state once per composition and reloads the client's
 * domains whenever its tick changes. workshopSection adds the cards for one section name to a lazy
 * list, and each card reads and writes the shared state. Delete buttons only record a pending id
 * or redirect; WorkshopDialogs, composed separately, confirms the delete, hides the item at once
 * and then sends the request.
 */
package com.taldemex.cabinet

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

// The workshop sections of the Services tab (QR short links, social links, domain redirects, the
// public domain search) and what they keep while the tab is open.

internal class WorkshopState {
    /**
     * The QR short-link form. Its values stay put while the user switches between the create and
     * edit modes.
     */
    val targetUrl = mutableStateOf("")
    /**
     * Starts with a random slug, and gets a fresh one when an edit is cancelled.
     */
    val slug = mutableStateOf(randomShortSlug())
    /**
     * 0 means the card creates a new link; a value above 0 is the id of the link being edited.
     */
    val editingShortLinkId = mutableIntStateOf(0)
    val linkDomain = mutableStateOf(WorkshopShortLinkDomain)
    val qrUrl = mutableStateOf("")
    val qrFrameStyle = mutableStateOf(QrFrameStyles.first())
    val qrInnerStyle = mutableStateOf(QrInnerStyles.first())
    /**
     * Null hides the QR preview. It is set from a row's QR button, or passed to submitShortLink as
     * a holder.
     */
    val qrBitmap = mutableStateOf<Bitmap?>(null)
    /**
     * Ids hidden right after a delete is confirmed, so the row disappears before the reloaded
     * profile drops it.
     */
    val hiddenShortLinkIds = mutableStateOf<Set<Int>>(emptySet())
    /**
     * 0 means no delete is pending; a value above 0 is the link id whose confirmation dialog
     * WorkshopDialogs shows.
     */
    val pendingShortLinkDelete = mutableIntStateOf(0)

    val platform = mutableStateOf(SocialPlatforms.first())
    val socialUrl = mutableStateOf("")
    /**
     * Platforms hidden as soon as their delete button is tapped, filtered out of the social list.
     */
    val hiddenSocialPlatforms = mutableStateOf<Set<String>>(emptySet())

    /** The client's domains (GET /cabinet/domains "domains"), each with its "redirects". */
    val domains = mutableStateOf<List<JSONObject>>(emptyList())
    /**
     * A key of the domain-loading effect; each increment makes the effect fetch the domains again.
     */
    val domainsTick = mutableIntStateOf(0)
    /**
     * The name of the domain selected for a redirect. The load falls back to the first domain when
     * this name is not in the list, or to "" when the list is empty.
     */
    val redirectDomain = mutableStateOf("")
    val subdomain = mutableStateOf("")
    val redirectTarget = mutableStateOf("")
    val redirectTitle = mutableStateOf("")
    val redirectDescription = mutableStateOf("")
    /**
     * Null means the card adds a redirect. Otherwise it holds the very object taken from domains
     * for that redirect, which WorkshopDialogs checks with `in` after a delete.
     */
    val editingRedirect = mutableStateOf<JSONObject?>(null)
    /**
     * An empty list means no redirect delete is pending. The list buttons always set exactly one
     * entry.
     */
    val pendingRedirectDelete = mutableStateOf<List<JSONObject>>(emptyList())

    val query = mutableStateOf("")
    val contactPrivacy = mutableStateOf(false)
    val bonusCode = mutableStateOf("")
    /**
     * The term in years; the chips offer 1, 2, 3, 5 and 10.
     */
    val termYears = mutableIntStateOf(1)
    /**
     * This field and priceProfile are sent with every search as they stand; the search card has no
     * control that changes them.
     */
    val paymentMethod = mutableStateOf("direct")
    val priceProfile = mutableStateOf("retail")
    val priceCurrency = mutableStateOf("RUB")
    /**
     * Null until a search succeeds; the card shows a placeholder until then.
     */
    val results = mutableStateOf<JSONObject?>(null)

    /**
     * A lambda value so it can be handed straight to apiRun as the after-change callback.
     */
    val reloadDomains: () -> Unit = { domainsTick.intValue++ }

    /**
     * Leaves edit mode and empties the text fields, but keeps redirectDomain, so the next redirect
     * goes to the same domain.
     */
    fun clearRedirectForm() {
        editingRedirect.value = null
        subdomain.value = ""
        redirectTarget.value = ""
        redirectTitle.value = ""
        redirectDescription.value = ""
    }
}

/** The workshop's state, with the client's domains loaded (again after each redirect change). */
@Composable
internal fun rememberWorkshopState(token: String, onMessage: (String) -> Unit): WorkshopState {
    // Kept without keys, so the same state object lives as long as the caller stays in
    // composition.
    val state = remember { WorkshopState() }
    // Runs again when the token changes or reloadDomains bumps the tick; a run still in progress
    // is cancelled first.
    LaunchedEffect(token, state.domainsTick.intValue) {
        try {
            state.domains.value = fetchCabinetDomains(token).arr("domains").objects()
            // For example, if "a.example" was selected but is no longer listed, the first listed
            // domain name becomes the selection.
            if (state.domains.value.none { it.optString("domain_name") == state.redirectDomain.value }) {
                state.redirectDomain.value = state.domains.value.firstOrNull()?.optString("domain_name").orEmpty()
            }
        } catch (e: CancellationException) {
            // Rethrown so the effect can be cancelled on a key change; the generic catch below
            // would otherwise report the cancellation as a network error.
            throw e
        } catch (e: Exception) {
            onMessage(workshopNetworkMessage("Домены", e))
        }
    }
    return state
}

internal fun LazyListScope.workshopSection(name: String, workshop: WorkshopState, token: String, me: JSONObject, onMessage: (String) -> Unit, reload: () -> Unit) {
    // Each name adds its cards to the list; a name not listed here adds nothing.
    when (name) {
        "QR ссылки" -> {
            item { QrLinkCard(workshop, token, onMessage, reload) }
            // Drops links whose ids were hidden by a confirmed delete, even though `me` still
            // lists them.
            val links = me.arr("short_links").objects().filter { it.optInt("id") !in workshop.hiddenShortLinkIds.value }
            // The placeholder appears only when no visible links remain; the create card above is
            // still shown.
            if (links.isEmpty()) item { Column(content = ComposableSingletonsMainActivity.qrLinksPlaceholder) }
            // Each link id serves as the item key, so rows keep their identity when a link in
            // front of them is hidden.
            items(links, key = { it.optInt("id") }) { ShortLinkRow(it, workshop) }
        }
        "Соцсети" -> item { WorkshopSocialCard(workshop, token, me, onMessage, reload) }
        "Редиректы" -> item { RedirectCard(workshop, token, onMessage) }
        "Домены" -> item { DomainSearchCard(workshop, onMessage) }
    }
}

@Composable
private fun QrLinkCard(workshop: WorkshopState, token: String, onMessage: (String) -> Unit, reload: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The default short-link domain comes first, then the client's domains, with blanks and
    // repeats removed. For example, the default plus the domains [default, "b.example", ""] gives
    // [default, "b.example"].
    val domains = (listOf(WorkshopShortLinkDomain) + workshop.domains.value.map { it.optString("domain_name") }).filter { it.isNotBlank() }.distinct()
    // The card switches to edit mode once a row's "Изменить" sets a link id above 0.
    val editing = workshop.editingShortLinkId.intValue > 0
    WorkshopCard(if (editing) "Изменить QR ссылку" else "Новая QR ссылка") {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Item keys come from WorkshopLinkDomainItemsKey; when it yields null for an index,
            // the index itself is the key.
            items(
                domains.size,
                key = { index -> WorkshopLinkDomainItemsKey({ it }, domains).invoke(index) ?: index },
                contentType = { index -> WorkshopLinkDomainItemsContentType(WorkshopLinkDomainItemsNullContentType::invoke, domains).invoke(index) },
            ) { index -> WorkshopLinkDomainItemContent(domains, workshop.linkDomain)(this, index) }
        }
        // Every keystroke goes through normalizeShortSlug before it is stored, so the field only
        // ever shows the normalized slug.
        OutlinedTextField(workshop.slug.value, { workshop.slug.value = normalizeShortSlug(it) }, Modifier.fillMaxWidth(), label = { Text("Адрес ссылки") }, singleLine = true)
        CabinetField(workshop.targetUrl, "Куда ведёт ссылка")
        Text("Рамка", color = TextSoft, fontSize = 12.sp)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(
                QrFrameStyles.size,
                key = { index -> WorkshopQrFrameItemsKey({ it }, QrFrameStyles).invoke(index) ?: index },
                contentType = { index -> WorkshopQrFrameItemsContentType(WorkshopQrFrameItemsNullContentType::invoke, QrFrameStyles).invoke(index) },
            ) { index -> WorkshopQrFrameItemContent(QrFrameStyles, workshop.qrFrameStyle)(this, index) }
        }
        Text("Узор", color = TextSoft, fontSize = 12.sp)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(
                QrInnerStyles.size,
                key = WorkshopQrInnerItemsKey({ it }, QrInnerStyles),
                contentType = WorkshopQrInnerItemsContentType(WorkshopQrInnerItemsNullContentType::invoke, QrInnerStyles),
            ) { index -> WorkshopQrInnerItemContent(QrInnerStyles, workshop.qrInnerStyle).invoke(this, index) }
        }
        CabinetButton(if (editing) "Сохранить QR" else "Создать QR") {
            scope.launch {
                // Gets the state holders themselves rather than their current values, together
                // with the default QR style and the caller's reload.
                submitShortLink(
                    DefaultShortLinkQrStyle, context, onMessage, reload, workshop.targetUrl, workshop.slug, workshop.editingShortLinkId, token,
                    workshop.linkDomain, workshop.qrUrl, workshop.qrFrameStyle, workshop.qrInnerStyle, workshop.qrBitmap,
                )
            }
        }
        if (editing) {
            SmallButton("Отменить изменение") {
                // Cancelling resets the id to 0, draws a new slug and clears the target, but keeps
                // the chosen domain and styles.
                workshop.editingShortLinkId.intValue = 0
                workshop.slug.value = randomShortSlug()
                workshop.targetUrl.value = ""
            }
        }
        workshop.qrBitmap.value?.let { bitmap ->
            Image(bitmap.asImageBitmap(), "QR ${workshop.qrUrl.value}", Modifier.size(220.dp))
            Text(workshop.qrUrl.value, color = Gold, fontSize = 12.sp)
        }
    }
}

@Composable
private fun ShortLinkRow(link: JSONObject, workshop: WorkshopState) {
    val context = LocalContext.current
    val id = link.optInt("id")
    val url = link.optString("public_url").ifBlank { "https://${link.optString("domain_name")}/${link.optString("slug")}" }
    WorkshopCard(url) {
        Text("${link.optString("target_url")} · ${shortLinkRowLifetimeLabel(link)}", color = TextSoft, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            SmallButton("QR") {
                workshop.qrUrl.value = url
                // Combines the link's own QR style (falling back to the default) with the frame
                // and pattern currently selected in the card.
                workshop.qrBitmap.value = qrBitmapFor(context, url, shortLinkQrStyleFor(link, DefaultShortLinkQrStyle), workshop.qrFrameStyle.value, workshop.qrInnerStyle.value)
            }
            SmallButton("Изменить") {
                // A non-zero id puts QrLinkCard into edit mode for this link, with its fields
                // loaded below.
                workshop.editingShortLinkId.intValue = id
                workshop.slug.value = link.optString("slug")
                workshop.targetUrl.value = link.optString("target_url")
                // A link with a blank domain is shown as on the default short-link domain; the
                // selection object is built and invoked at once.
                LinkDomainSelection(link.optString("domain_name").ifBlank { WorkshopShortLinkDomain }, workshop.linkDomain)()
            }
            // This only marks the link for deletion; nothing is sent until the user confirms in
            // WorkshopDialogs.
            SmallButton("Удалить") { workshop.pendingShortLinkDelete.intValue = id }
        }
    }
}

@Composable
private fun WorkshopSocialCard(workshop: WorkshopState, token: String, me: JSONObject, onMessage: (String) -> Unit, reload: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Platforms whose delete was tapped are left out, so they vanish before reload refreshes `me`.
    val links = me.arr("social_links").objects().filter { it.optString("platform") !in workshop.hiddenSocialPlatforms.value }
    WorkshopCard("Соцсети в объявлениях") {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(
                SocialPlatforms.size,
                key = WorkshopPlatformItemsKey({ it }, SocialPlatforms),
                contentType = WorkshopPlatformItemsContentType(WorkshopPlatformItemsNullContentType, SocialPlatforms),
            ) { index -> WorkshopPlatformItemContent(SocialPlatforms, workshop.platform).invoke(this, index) }
        }
        CabinetField(workshop.socialUrl, "Ссылка на страницу")
        CabinetButton("Сохранить соцсеть") {
            scope.launch { runWorkshopSocialLinkSave(onMessage, reload, token, workshop.platform, workshop.socialUrl) }
        }
        links.forEach { link ->
            val platform = link.optString("platform")
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "$platform → ${link.optString("url")}",
                    color = TextSoft,
                    fontSize = 12.sp,
                    modifier = Modifier.weight(1f).clickable {
                        // Tapping a row loads its platform and URL into the form, so it can be
                        // changed and saved again.
                        PlatformSelection(platform, workshop.platform)()
                        workshop.socialUrl.value = link.optString("url")
                    },
                )
                SmallButton("Удалить") {
                    // Hidden before the request starts, so the row leaves the list at once; the
                    // holder itself is passed on to workshopDeleteSocialLink.
                    workshop.hiddenSocialPlatforms.value = workshop.hiddenSocialPlatforms.value + platform
                    scope.launch { workshopDeleteSocialLink(onMessage, reload, platform, token, workshop.hiddenSocialPlatforms) }
                }
            }
        }
    }
}

@Composable
private fun RedirectCard(workshop: WorkshopState, token: String, onMessage: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val names = workshop.domains.value.map { it.optString("domain_name") }
    val editing = workshop.editingRedirect.value
    WorkshopCard(if (editing != null) "Изменить редирект" else "Редирект с домена") {
        // With no domains the chip row below is still composed, just empty.
        if (names.isEmpty()) Text("Подключённых доменов нет.", color = TextSoft, fontSize = 12.sp)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(
                names.size,
                key = WorkshopRedirectDomainItemsKey({ it }, names),
                contentType = WorkshopRedirectDomainItemsContentType(WorkshopRedirectDomainItemsNullContentType, names),
            ) { index -> WorkshopRedirectDomainItemContent(names, workshop.redirectDomain.value) { workshop.redirectDomain.value = it }.invoke(this, index) }
        }
        CabinetField(workshop.subdomain, "Поддомен или путь")
        CabinetField(workshop.redirectTarget, "Куда вести")
        CabinetField(workshop.redirectTitle, "Название")
        CabinetField(workshop.redirectDescription, "Описание")
        CabinetButton(if (editing != null) "Сохранить редирект" else "Добавить редирект") {
            // The redirect is checked before anything is sent. The selected name must match a
            // loaded domain, and the normalized target must pass workshopRedirectSafetyError. Any
            // refusal is reported and the click ends without launching.
            val domain = workshop.domains.value.firstOrNull { it.optString("domain_name") == workshop.redirectDomain.value }
            val target = normalizeUrl(workshop.redirectTarget.value)
            val refusal = if (domain == null) "Выберите домен." else workshopRedirectSafetyError(target)
            if (refusal != null) {
                onMessage(refusal)
                return@CabinetButton
            }
            scope.launch {
                // reloadDomains is passed along so the domain list, and with it the redirect list,
                // can be refetched after a change.
                apiRun(onMessage, workshop.reloadDomains) {
                    // `editing` is the value captured when the card was composed; it decides both
                    // the request and the returned status text.
                    if (editing != null) {
                        sendCabinetDomainRedirectUpdate(
                            token, editing.optInt("service_id"), workshopServerRedirectId(editing), workshop.subdomain.value.trim(), target,
                            workshop.redirectTitle, workshop.redirectDescription,
                        )
                    } else {
                        // `domain` cannot be null here, because a null domain already produced a
                        // refusal above.
                        sendCabinetDomainRedirect(token, domain!!.optInt("service_id"), workshop.subdomain.value.trim(), target, workshop.redirectTitle, workshop.redirectDescription)
                    }
                    // Reached only if the send returned without throwing, so a failed request
                    // leaves the form filled.
                    workshop.clearRedirectForm()
                    // The block's last expression, a status string, is the result handed back to
                    // apiRun.
                    if (editing != null) "Редирект обновлён" else "Редирект добавлен"
                }
            }
        }
        if (editing != null) SmallButton("Отменить изменение") { workshop.clearRedirectForm() }
        // Lists the redirects of every domain in load order, each as "domain/source_path →
        // target_url".
        workshop.domains.value.forEach { domain ->
            domain.arr("redirects").objects().forEach { redirect ->
                Column {
                    Text(
                        "${domain.optString("domain_name")}/${redirect.optString("source_path")} → ${redirect.optString("target_url")}",
                        color = TextMain,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    redirect.optString("title").takeIf { it.isNotBlank() }?.let { Text(it, color = TextSoft, fontSize = 11.sp) }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        SmallButton("Изменить") {
                            // Keeps the very object from the domain list, so a later delete can
                            // tell whether the redirect being edited was removed.
                            workshop.editingRedirect.value = redirect
                            workshop.redirectDomain.value = domain.optString("domain_name")
                            workshop.subdomain.value = redirect.optString("source_path")
                            workshop.redirectTarget.value = redirect.optString("target_url")
                            workshop.redirectTitle.value = redirect.optString("title")
                            workshop.redirectDescription.value = redirect.optString("description")
                        }
                        // Only queues a confirmation; WorkshopDialogs does the deleting.
                        SmallButton("Удалить") { workshop.pendingRedirectDelete.value = listOf(redirect) }
                    }
                }
            }
        }
    }
}

@Composable
private fun DomainSearchCard(workshop: WorkshopState, onMessage: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    // Local to this card; it disables the search button while a request is in flight.
    val searching = remember { mutableStateOf(false) }
    WorkshopCard("Поиск домена") {
        CabinetField(workshop.query, "Домен или слово")
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(listOf(1, 2, 3, 5, 10)) { years -> Chip("$years г.", workshop.termYears.intValue == years) { workshop.termYears.intValue = years } }
            items(listOf("RUB", "USD")) { currency -> Chip(currency, workshop.priceCurrency.value == currency) { workshop.priceCurrency.value = currency } }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(workshop.contactPrivacy.value, { workshop.contactPrivacy.value = it })
            Text("  Скрыть контакты владельца", color = TextSoft, fontSize = 12.sp)
        }
        CabinetField(workshop.bonusCode, "Промокод")
        CabinetButton("Найти домен", enabled = !searching.value) {
            // A query that is blank after workshopNormalizeDomain is refused before any request is
            // made.
            val clean = workshopNormalizeDomain(workshop.query.value)
            if (clean.isBlank()) {
                onMessage("Введите домен или слово.")
                return@CabinetButton
            }
            scope.launch {
                searching.value = true
                try {
                    // The option holders themselves are passed, so the search reads their values
                    // at the moment it runs.
                    workshop.results.value = sendPublicDomainSearch(clean, workshop.contactPrivacy, workshop.bonusCode, workshop.termYears, workshop.paymentMethod, workshop.priceProfile, workshop.priceCurrency)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    onMessage(e.message ?: "Поиск доменов не удался")
                } finally {
                    // Runs on success, failure and cancellation alike, so the button is never left
                    // disabled.
                    searching.value = false
                }
            }
        }
        val results = workshop.results.value
        // Null means no search has succeeded yet; an empty "results" array shows "Ничего не
        // найдено." instead.
        if (results == null) {
            Column(content = ComposableSingletonsMainActivity.domainSearchPlaceholder)
        } else {
            val rows = results.arr("results").objects()
            if (rows.isEmpty()) Text("Ничего не найдено.", color = TextSoft, fontSize = 12.sp)
            rows.forEach { row ->
                val text = if (row.optBoolean("available")) {
                    "свободен · ${row.optInt("price")} ${row.optString("currency")} за ${results.optInt("term_years", workshop.termYears.intValue)} г."
                } else {
                    "занят"
                }
                Text("${row.optString("domain")} — $text", color = if (row.optBoolean("available")) TextMain else TextSoft, fontSize = 12.sp)
            }
        }
    }
}

/** The workshop's delete confirmations: a QR link, and redirects. */
@Composable
internal fun WorkshopDialogs(workshop: WorkshopState, token: String, onMessage: (String) -> Unit, reload: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Both dialogs can be composed at once; each one depends only on its own pending value.
    val linkId = workshop.pendingShortLinkDelete.intValue
    if (linkId > 0) {
        AlertDialog(
            onDismissRequest = { workshop.pendingShortLinkDelete.intValue = 0 },
            title = ComposableSingletonsMainActivity.shortLinkDeleteTitle,
            confirmButton = {
                TextButton(onClick = {
                    workshop.pendingShortLinkDelete.intValue = 0
                    workshop.hiddenShortLinkIds.value = workshop.hiddenShortLinkIds.value + linkId
                    scope.launch { deleteQrLink(onMessage, reload, linkId, token, workshop.hiddenShortLinkIds) }
                }, content = ComposableSingletonsMainActivity.shortLinkDeleteConfirmLabel)
            },
            dismissButton = {
                TextButton(onClick = { workshop.pendingShortLinkDelete.intValue = 0 }, content = ComposableSingletonsMainActivity.shortLinkDeleteCancelLabel)
            },
            containerColor = CabinetCard,
        )
    }
    // The list is captured before being cleared, so the launched block still deletes those
    // redirects.
    val redirects = workshop.pendingRedirectDelete.value
    if (redirects.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { workshop.pendingRedirectDelete.value = emptyList() },
            title = ComposableSingletonsMainActivity.redirectDeleteTitle,
            confirmButton = {
                TextButton(onClick = {
                    workshop.pendingRedirectDelete.value = emptyList()
                    scope.launch {
                        apiRun(onMessage, workshop.reloadDomains) {
                            // Deletes one by one in list order; a throw stops the rest, and the
                            // status line is then not reached.
                            redirects.forEach { sendCabinetDomainRedirectDelete(token, it) }
                            // If the redirect being edited was deleted, the form leaves edit mode
                            // so it cannot send an update for it.
                            if (workshop.editingRedirect.value in redirects) workshop.clearRedirectForm()
                            "Редирект удалён"
                        }
                    }
                }, content = ComposableSingletonsMainActivity.redirectDeleteConfirmLabel)
            },
            dismissButton = {
                TextButton(onClick = { workshop.pendingRedirectDelete.value = emptyList() }, content = ComposableSingletonsMainActivity.redirectDeleteCancelLabel)
            },
            containerColor = CabinetCard,
        )
    }
}
