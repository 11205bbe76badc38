/*
 * Renders a phone store as a Compose screen: a top bar with a section menu, then catalog, repair,
 * insurance or account content below it. The config is loaded once in MobicombPhonesApp and feeds
 * every section except account. A single StoreSelection, held at the top, carries the buyer's
 * choices from the catalog's phone page to every request form. orderOf resolves that selection
 * against the config into a StoreOrder, using first entries wherever a chosen id matches nothing,
 * and sendApplication checks and submits it. Repair prices and phone ratings are fetched
 * separately through RuMobilePublicApi, and the showcase blends tilt, touch and an automatic drift
 * into one moving highlight.
 */
package com.taldemex.cabinet

import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.UUID
import kotlin.math.sin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import com.taldemex.cabinet.RuMobileStoreSlots as Slots

// The RU Mobile store app (brand "mobicombphones"): catalog, phone page with showcase, forms,
// repair prices, insurance guide and the store account.

val storeText = Color(0xFF16202A)
/**
 * Accent colour for selected borders, filled chips, monthly prices and error text.
 */
val CodePrimary = Color(0xFFE0262F)
val storeSoftSurface = Color(0xFFF5F7F9)
val storeSoftBorder = Color(0xFFE1E6EB)
val storeMuted = Color(0xFF6B7785)

/**
 * Entry order sets the order of the menu items; the title shows both in the menu and as the small
 * caption under the top bar.
 */
private enum class StoreSection(val title: String) { Catalog("Каталог"), Repair("Ремонт"), Insurance("Страховка"), Account("Аккаунт") }

/** The store's saved account: prefs "ru_mobile_store" (token, display_name, login). */
internal fun ruMobileStorePrefs(context: Context) = context.getSharedPreferences("ru_mobile_store", Context.MODE_PRIVATE)

/**
 * Root screen. It holds all state that must outlive a section switch: config, chosen section, the
 * quick-contact overlay flag, the token and the buyer's selection.
 */
@Composable
fun MobicombPhonesApp() {
    val context = LocalContext.current
    val prefs = remember { ruMobileStorePrefs(context) }
    // Stays null until the load below succeeds; every section but account waits on it.
    val config = remember { mutableStateOf<RuMobileConfig?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val section = remember { mutableStateOf(StoreSection.Catalog) }
    val menuOpen = remember { mutableStateOf(false) }
    val quickContact = remember { mutableStateOf(false) }
    // Read from prefs once at first composition; the listener below keeps it current afterwards.
    val authToken = remember { mutableStateOf(prefs.getString("token", null)) }
    // Remembered here, above the sections, so choices survive switching to repair or insurance and
    // back.
    val selection = remember { StoreSelection() }
    // A sign-in that returns through an app link (ruMobileStoreSocialAuthReturn) lands in the prefs.
    DisposableEffect(prefs) {
        // Only writes to the token key update the state; other keys in the same prefs, such as
        // social_key, are ignored. A removed token reads back as null.
        val listener = android.content.SharedPreferences.OnSharedPreferenceChangeListener { p, key -> if (key == "token") authToken.value = p.getString("token", null) }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // Unregistering on dispose stops the listener writing into the state of a composition that
        // has left.
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Keyed on Unit, so the config loads once per entry into composition, and nothing here retries
    // a failed load.
    LaunchedEffect(Unit) {
        // When the exception carries no message, the fixed catalog-load error text is shown
        // instead.
        runCatching { nextConfig() }.onSuccess { config.value = it }.onFailure { loadError.value = it.message ?: "Не удалось загрузить каталог" }
    }
    Column(Modifier.fillMaxSize().background(Color.White)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // A blank config title becomes null, so the fixed store name shows instead.
            Text(config.value?.title?.ifBlank { null } ?: "RU Mobile Store", color = storeText, fontSize = 18.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
            Box {
                // Tapping the icon only opens the dropdown; the test tag lets UI tests find it.
                Box(Modifier.clip(CircleShape).clickable { menuOpen.value = true }.padding(8.dp).testTag("store-menu")) { Slots.menuIcon() }
                DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                    // One item per section in enum order, plus a contact item that opens the
                    // overlay instead of switching section.
                    StoreSection.entries.forEach { s ->
                        DropdownMenuItem(text = { Text(s.title) }, onClick = { section.value = s; menuOpen.value = false })
                    }
                    DropdownMenuItem(text = { Text("Связаться") }, onClick = { quickContact.value = true; menuOpen.value = false })
                }
            }
        }
        Text(section.value.title, color = storeMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 14.dp))
        val cfg = config.value
        Box(Modifier.weight(1f)) {
            // Account is checked first because it needs no config, so it works while loading or
            // after a failed load; every other section waits on cfg.
            when {
                section.value == StoreSection.Account -> StoreAccountSection(authToken)
                // Shows the load error if there is one, else the loading text.
                cfg == null -> Text(loadError.value ?: "Загрузка…", color = storeMuted, modifier = Modifier.padding(16.dp))
                section.value == StoreSection.Catalog -> StoreCatalogSection(cfg, selection, quickContact)
                section.value == StoreSection.Repair -> StoreRepairSection(cfg, selection)
                else -> StoreInsuranceSection(cfg, selection)
            }
            // Drawn after the section inside the same Box, so it sits over it; it needs the config
            // and stays hidden until one has loaded.
            if (quickContact.value && cfg != null) StoreQuickContact(cfg, selection) { quickContact.value = false }
        }
    }
}

/** What the buyer has chosen on the phone page; the forms send it with their application. */
private class StoreSelection {
    /**
     * Empty ids and keys mean nothing picked yet; orderOf then takes the first device, plan,
     * operator or colour.
     */
    val deviceId = mutableStateOf("")
    val connection = mutableStateOf(ConnectionOption.New)
    val operatorKey = mutableStateOf("")
    val color = mutableStateOf("")
    val firstPlanId = mutableStateOf("")
    val afterPlanId = mutableStateOf("")
    /**
     * Replaced with a new set on every toggle rather than changed in place, so the state change is
     * observed.
     */
    val gifts = mutableStateOf(setOf<String>())
    val extraDiscount = mutableStateOf(false)
    val withInternet = mutableStateOf(false)
}

/** The plans offered for the first months and after them: the operator's lists if it has them, sorted by price. */
private fun plansFor(cfg: RuMobileConfig, operatorKey: String, after: Boolean): List<PhonePlan> {
    // An unknown or empty operator key gives null here, and the global lists apply.
    val op = cfg.operatorPlanIds[operatorKey]
    // The elvis covers only a missing operator: an operator whose list exists but is empty yields
    // an empty list, and then every tariff is offered below.
    val ids = if (after) op?.afterPlanIds ?: cfg.afterPlanIds else op?.firstPlanIds ?: cfg.firstPlanIds
    // An empty id list means no restriction: with tariffs A, B and C, ids [] returns all three,
    // while ids [b] returns only B.
    val plans = if (ids.isEmpty()) cfg.tariffs else cfg.tariffs.filter { it.id in ids }
    // The page's plan rows and orderOf's defaults both come from this sorted list, so the top row
    // is the default plan.
    return plans.sortedWith(PlanPriceComparator())
}

/** Everything an application needs, resolved from the selection; null while the catalog or plans are empty. */
private class StoreOrder(
    val device: PhoneDevice, val months: Int, val firstPlan: PhonePlan, val afterPlan: PhonePlan, val gifts: List<String>,
    val operator: OperatorOption, val connection: ConnectionOption, val color: PhoneColorOption,
    val discount: ExtraDiscountSettings, val withInternet: Boolean,
) {
    /**
     * Builds the plain-text message for an application, one item per line, dropping blank lines
     * such as an empty comment. The phone payment counts the extra discount only when it is
     * enabled and passes 0 otherwise.
     */
    fun summary(name: String, phone: String, comment: String) = listOf(
        "Заявка RU Mobile: ${device.name}", "Цвет: ${color.name}", "Тариф: ${firstPlan.name} / ${afterPlan.name}",
        "${connection.title}, ${operator.title}", "Платёж за телефон: ${formatWon(device.monthlyFor(firstPlan, connection, months, if (discount.enabled) discount.amount else 0))}/мес. × $months",
        "$name $phone", comment,
    ).filter { it.isNotBlank() }.joinToString("\n")
}

/**
 * Resolves every choice against the current config, so an id left over from an older config
 * quietly becomes the first entry.
 */
private fun orderOf(cfg: RuMobileConfig, sel: StoreSelection): StoreOrder? {
    val catalog = cfg.catalog()
    // Returns null only when the catalog is empty; a deviceId that matches no phone falls back to
    // the first one.
    val device = catalog.firstOrNull { it.id == sel.deviceId.value } ?: catalog.firstOrNull() ?: return null
    val firstPlans = plansFor(cfg, sel.operatorKey.value, after = false)
    val afterPlans = plansFor(cfg, sel.operatorKey.value, after = true)
    // With no first-month plans at all the result is also null, which hides the phone page and its
    // forms.
    val first = firstPlans.firstOrNull { it.id == sel.firstPlanId.value } ?: firstPlans.firstOrNull() ?: return null
    // From here on a plan is always found: when there are no after plans, the first plan doubles
    // as the after plan.
    val after = afterPlans.firstOrNull { it.id == sel.afterPlanId.value } ?: afterPlans.firstOrNull() ?: first
    // The chosen operator if its key is configured, else the first configured one, else a blank
    // option with empty key and title.
    val operator = cfg.operatorPlanIds[sel.operatorKey.value]?.let { OperatorOption(sel.operatorKey.value, it.title) }
        ?: cfg.operatorPlanIds.entries.firstOrNull()?.let { OperatorOption(it.key, it.value.title) } ?: OperatorOption("", "")
    // Matches the colour value ignoring case, so a stored "#ffffff" matches "#FFFFFF". An empty
    // selection, as set when the device changes, takes the first colour.
    val color = device.colors.firstOrNull { it.value.equals(sel.color.value, ignoreCase = true) } ?: device.colors.firstOrNull() ?: PhoneColorOption("", "")
    // The term always comes from cfg.defaultTerm, never from the selection; gifts are copied out
    // of the set into a list.
    return StoreOrder(device, cfg.defaultTerm, first, after, sel.gifts.value.toList(), operator, sel.connection.value, color,
        ExtraDiscountSettings(sel.extraDiscount.value, cfg.additionalDiscount), sel.withInternet.value)
}

/**
 * Pill toggle, filled with the accent and white text when selected. The end padding comes before
 * clip and clickable, so the gap between chips is neither tinted nor tappable.
 */
@Composable
private fun StoreChip(text: String, selected: Boolean, onClick: () -> Unit) {
    Text(text, color = if (selected) Color.White else storeText, fontSize = 12.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(end = 6.dp).clip(RoundedCornerShape(50)).background(if (selected) CodePrimary else storeSoftSurface)
            .border(1.dp, storeSoftBorder, RoundedCornerShape(50)).clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 7.dp))
}

/**
 * Catalog tab: hero text, notices, search and connection chips, then the phone row, the phone
 * page, the consultation form and the contact buttons for the resolved order.
 */
@Composable
private fun StoreCatalogSection(cfg: RuMobileConfig, sel: StoreSelection, quickContact: MutableState<Boolean>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val search = remember { mutableStateOf("") }
    // Recomputed only when the config or the query changes. The blank check uses the raw query but
    // the match uses it trimmed, so " pro " finds names containing "pro".
    val catalog = remember(cfg, search.value) { cfg.catalog().filter { search.value.isBlank() || it.name.contains(search.value.trim(), ignoreCase = true) } }
    // Built from the full catalog, not the filtered one, so a selected phone stays on the page
    // even when the search hides its card.
    val order = orderOf(cfg, sel)
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 14.dp)) {
        item {
            if (cfg.heroText.isNotBlank()) Text(cfg.heroText, color = storeText, fontSize = 14.sp, modifier = Modifier.padding(vertical = 6.dp))
            // Each config notification becomes one notice card reading its title, a colon, then
            // its text.
            cfg.notifications.forEach { n -> StoreNote("${n.title}: ${n.text}") }
            OutlinedTextField(search.value, { search.value = it }, label = Slots.catalogSearchLabel, singleLine = true, modifier = Modifier.fillMaxWidth())
            Row(Modifier.padding(vertical = 8.dp)) {
                // One chip per ConnectionOption; the choice feeds the monthly prices on the cards
                // and on the phone page.
                ConnectionOption.entries.forEach { c -> StoreChip(c.title, sel.connection.value == c) { sel.connection.value = c } }
            }
        }
        item {
            val firstPlan = order?.firstPlan
            // Shown when there is no order, and so no plan, or when the search leaves no phones.
            if (firstPlan == null || catalog.isEmpty()) Text("Нет телефонов", color = storeMuted)
            else LazyRow {
                // Keys come from device ids, so cards keep their identity as the search changes
                // the list. Picking a card also clears the colour, so the new phone starts on its
                // first colour.
                items(catalog.size, key = CatalogItemKey({ _, d -> d.id }, catalog), contentType = CatalogItemContentType(catalog)) { index ->
                    CatalogItemContent(catalog, order.device.id, order.months, firstPlan, sel.connection.value) { sel.deviceId.value = it; sel.color.value = "" }(this, index)
                }
            }
        }
        // Without an order there is nothing to show or send, so the page, the form and the contact
        // buttons all disappear.
        if (order != null) {
            item { StorePhonePage(cfg, sel, order) }
            // The form gets the order, so its heading and summary follow the phone currently
            // resolved.
            item { StoreConsultationForm(order, context) }
            item {
                Row(Modifier.padding(vertical = 10.dp)) {
                    // Opens the same overlay as the menu's contact item.
                    OutlinedButton(onClick = { quickContact.value = true }, content = Slots.consultationLabel)
                    Spacer(Modifier.width(8.dp))
                    OutlinedButton(onClick = { dialStore(context) }, content = Slots.callLabel)
                }
            }
        }
    }
}

@Composable
private fun StoreNote(text: String) {
    Text(text, color = storeText, fontSize = 12.sp, modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp).clip(RoundedCornerShape(12.dp))
        .background(storeSoftSurface).border(1.dp, storeSoftBorder, RoundedCornerShape(12.dp)).padding(10.dp))
}

private fun dialStore(context: Context) {
    // first() throws on an empty ContactPhones list; runCatching swallows that and any failure in
    // openExternal, so the tap then does nothing.
    runCatching { openExternal(context, "tel:${ContactPhones.first().phone}") }
}

/** One catalog card: picture placeholder, name, factory price and the monthly payment on [firstPlan]. */
@Composable
fun PhoneDeviceCard(device: PhoneDevice, selected: Boolean, months: Int, firstPlan: PhonePlan, connectionType: ConnectionOption, onClick: () -> Unit) {
    // Fixed at 168dp wide so the cards line up in the row; selection shows as a soft fill and a
    // 2dp accent border.
    Column(Modifier.padding(end = 10.dp).width(168.dp).clip(RoundedCornerShape(16.dp)).background(if (selected) storeSoftSurface else Color.White)
        .border(if (selected) 2.dp else 1.dp, if (selected) CodePrimary else storeSoftBorder, RoundedCornerShape(16.dp)).clickable(onClick = onClick).padding(12.dp)) {
        // The badge appears only on devices flagged promo.
        if (device.promo) Box(Modifier.clip(RoundedCornerShape(50)).background(storeSoftSurface)) { Slots.newBadge() }
        Text(device.name, color = storeText, fontWeight = FontWeight.Black, fontSize = 14.sp)
        Text(device.brand, color = storeMuted, fontSize = 11.sp)
        Text(formatWon(device.factoryPrice), color = storeMuted, fontSize = 12.sp)
        // No extra discount is passed here, so the card shows the plain monthly payment, which can
        // be higher than the page total when the discount is on.
        Text("${formatWon(device.monthlyFor(firstPlan, connectionType, months))}/мес.", color = CodePrimary, fontWeight = FontWeight.Black, fontSize = 13.sp)
    }
}

@Composable
fun ColorOptionChip(name: String, value: String, selected: Boolean, onClick: () -> Unit) {
    // parseColor throws on a value it cannot read; that chip then falls back to the soft surface
    // colour for its swatch.
    val swatch = runCatching { Color(android.graphics.Color.parseColor(value)) }.getOrDefault(storeSoftSurface)
    Row(Modifier.padding(end = 6.dp).clip(RoundedCornerShape(50)).border(if (selected) 2.dp else 1.dp, if (selected) CodePrimary else storeSoftBorder, RoundedCornerShape(50))
        .clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // Small round swatch with a thin border, so light colours stay visible on the white chip.
        Box(Modifier.size(14.dp).clip(CircleShape).background(swatch).border(1.dp, storeSoftBorder, CircleShape))
        Spacer(Modifier.width(6.dp))
        Text(name, color = storeText, fontSize = 12.sp, fontWeight = if (selected) FontWeight.Black else FontWeight.Normal)
    }
}

/**
 * Every control here writes only into StoreSelection; the next composition resolves it again
 * through orderOf and redraws the page with the new order.
 */
@Composable
private fun StorePhonePage(cfg: RuMobileConfig, sel: StoreSelection, order: StoreOrder) {
    val device = order.device
    // Pairs of display name and value; the picker writes back the value, which orderOf matches
    // ignoring case.
    val colors = device.colors.map { it.name to it.value }
    Column(Modifier.padding(vertical = 10.dp)) {
        ProductShowcase(device, order.color)
        Text(device.name, color = storeText, fontSize = 20.sp, fontWeight = FontWeight.Black)
        if (device.giftText.isNotBlank()) Text(device.giftText, color = CodePrimary, fontSize = 12.sp)
        if (colors.isNotEmpty()) LazyRow(Modifier.padding(vertical = 6.dp)) {
            items(colors.size, itemContent = colorPickerRowItem(colors, order.color.value) { sel.color.value = it.second })
        }
        if (cfg.operatorPlanIds.isNotEmpty()) Row(Modifier.padding(vertical = 4.dp)) {
            // The highlight follows order.operator, so with nothing picked the fallback first
            // operator already shows as chosen.
            cfg.operatorPlanIds.forEach { (key, op) -> StoreChip(op.title, order.operator.key == key) { sel.operatorKey.value = key } }
        }
        Text("Тариф на первые месяцы", color = storeMuted, fontSize = 12.sp)
        // Lists plans for the resolved operator in the same sorted order orderOf used, each with
        // the phone's monthly payment on that plan.
        plansFor(cfg, order.operator.key, after = false).forEach { plan ->
            StorePlanRow(plan, plan.id == order.firstPlan.id, "${formatWon(device.monthlyFor(plan, order.connection, order.months))}/мес. за телефон") { sel.firstPlanId.value = plan.id }
        }
        Text("Тариф после", color = storeMuted, fontSize = 12.sp)
        plansFor(cfg, order.operator.key, after = true).forEach { plan ->
            StorePlanRow(plan, plan.id == order.afterPlan.id, plan.details) { sel.afterPlanId.value = plan.id }
        }
        if (cfg.gifts.isNotEmpty()) Row(Modifier.padding(vertical = 4.dp)) {
            // Tapping a gift toggles its id: removed if present, added if not.
            cfg.gifts.forEach { g -> StoreChip(g.title, g.id in sel.gifts.value) { sel.gifts.value = if (g.id in sel.gifts.value) sel.gifts.value - g.id else sel.gifts.value + g.id } }
        }
        Row(Modifier.padding(vertical = 4.dp)) {
            // Offered only when the config has a positive discount amount.
            if (cfg.additionalDiscount > 0) StoreChip("Доп. скидка ${formatWon(cfg.additionalDiscount)}", sel.extraDiscount.value) { sel.extraDiscount.value = !sel.extraDiscount.value }
            StoreChip("С домашним интернетом", sel.withInternet.value) { sel.withInternet.value = !sel.withInternet.value }
        }
        // Counts the discount only while it is enabled; an amount of 5000 with the chip off passes
        // 0.
        val extra = if (order.discount.enabled) order.discount.amount else 0
        // Phone payment on the first plan, times the term, plus that plan's own monthly price.
        Text("Итого за телефон: ${formatWon(device.monthlyFor(order.firstPlan, order.connection, order.months, extra))}/мес. × ${order.months} + тариф ${formatWon(order.firstPlan.price)}/мес.",
            color = storeText, fontWeight = FontWeight.Black, modifier = Modifier.padding(vertical = 6.dp))
        // Ratings and recommendations for the phone on show.
        StoreSocialRow(device)
    }
}

@Composable
private fun StorePlanRow(plan: PhonePlan, selected: Boolean, note: String, onClick: () -> Unit) {
    // Name with an optional note on the left and the price on the right; a blank note is skipped.
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp).clip(RoundedCornerShape(12.dp)).border(if (selected) 2.dp else 1.dp, if (selected) CodePrimary else storeSoftBorder, RoundedCornerShape(12.dp))
        .clickable(onClick = onClick).padding(10.dp)) {
        Column(Modifier.weight(1f)) {
            Text(plan.name, color = storeText, fontWeight = FontWeight.Bold, fontSize = 13.sp)
            if (note.isNotBlank()) Text(note, color = storeMuted, fontSize = 11.sp)
        }
        Text(formatWon(plan.price), color = storeText, fontWeight = FontWeight.Black, fontSize = 13.sp)
    }
}

/** Stars and "recommend" for a phone, keyed by this install's social key. */
@Composable
private fun StoreSocialRow(device: PhoneDevice) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Created once per install. The first call stores a random UUID under social_key in the store
    // prefs, and later calls read it back, so ratings stay tied to this install.
    val socialKey = remember {
        val prefs = ruMobileStorePrefs(context)
        prefs.getString("social_key", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("social_key", it).apply() }
    }
    // Reset to empty stats and no error whenever the device changes.
    val social = remember(device.id) { mutableStateOf(PhoneSocialStats()) }
    val error = remember(device.id) { mutableStateOf<String?>(null) }
    // A failed load is ignored and the empty stats stay in place.
    LaunchedEffect(device.id) { runCatching { RuMobilePublicApi.phoneSocial(device.id, socialKey) }.onSuccess { social.value = it } }
    // On success error becomes null, which clears an older message; on failure it holds the
    // exception message or a fixed fallback.
    fun send(block: suspend () -> Unit) = scope.launch { error.value = runCatching { block() }.exceptionOrNull()?.let { it.message ?: "Ошибка" } }
    // Star n is filled when n is at most myRating, so a rating of 3 fills stars 1 to 3; tapping a
    // star sends its number.
    Row(verticalAlignment = Alignment.CenterVertically) {
        (1..5).forEach { n ->
            Text(if (n <= social.value.myRating) "★" else "☆", color = CodePrimary, fontSize = 22.sp,
                modifier = Modifier.clickable { send { submitProductSocial(device, socialKey, n, social) } }.padding(2.dp))
        }
        Spacer(Modifier.width(8.dp))
        // The chip shows the recommend state from the last fetched or submitted stats.
        StoreChip(if (social.value.myRecommended) "Рекомендую ✓" else "Рекомендую", social.value.myRecommended) { send { submitSocialRating(device, socialKey, social) } }
    }
    // The average is shown with one decimal, so 4.26 becomes 4.3; the decimal mark follows the
    // default locale.
    Text("Рейтинг ${"%.1f".format(social.value.ratingAverage)} (${social.value.ratingCount}) · рекомендуют: ${social.value.recommendCount}", color = storeMuted, fontSize = 11.sp)
    error.value?.let { Text(it, color = CodePrimary, fontSize = 11.sp) }
}

/** The phone picture with a holographic shine that follows the tilt of the device or the finger. */
@Composable
private fun ProductShowcase(device: PhoneDevice, color: PhoneColorOption) {
    val context = LocalContext.current
    // The chosen colour's picture wins; when the colour has no url, the device picture is used.
    val url = color.imageUrl.ifBlank { device.imageUrl }
    // Reloads whenever url changes. It is null until loaded, and while null the brand letter shows
    // instead.
    val bitmap by produceState<android.graphics.Bitmap?>(null, url) { value = loadRemotePhoneBitmap(url) }
    // Tilt and last-motion state shared with the sensor listener and the touch handler.
    val lastSensorX = remember { mutableStateOf(0f) }
    val lastSensorY = remember { mutableStateOf(0f) }
    val lastMotionAt = remember { mutableStateOf(0L) }
    // While true the highlight drifts on its own; it starts true, so the shine moves before any
    // tilt or touch.
    val autoHolo = remember { mutableStateOf(true) }
    val sensorHoloX = remember { mutableStateOf(0.5f) }
    val sensorHoloY = remember { mutableStateOf(0.5f) }
    val touchActive = remember { mutableStateOf(false) }
    val touchHoloX = remember { mutableStateOf(0.5f) }
    val touchHoloY = remember { mutableStateOf(0.5f) }
    DisposableEffect(Unit) {
        // With no sensor service or no accelerometer, the effect returns a disposable with nothing
        // to release, and the shine falls back to touch and drift.
        val manager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return@DisposableEffect ProductShowcaseNoSensorServiceDisposable()
        val sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return@DisposableEffect ProductShowcaseNoAccelerometerDisposable()
        val listener = ProductShowcaseSensorListener(lastSensorX, lastSensorY, lastMotionAt, autoHolo, sensorHoloX, sensorHoloY)
        // Registered at the UI rate; the returned disposable unregisters the listener when the
        // showcase leaves composition.
        manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
        ProductShowcaseSensorUnregisterDisposable(manager, listener)
    }
    // 2.5 s after the last tilt or touch the shine drifts on its own.
    LaunchedEffect(lastMotionAt.value, touchActive.value) {
        // Each new motion time or touch change restarts this effect and cancels the pending delay,
        // so the countdown always runs from the latest motion; during a touch nothing is
        // scheduled.
        if (!touchActive.value) {
            delay(2_500)
            autoHolo.value = true
        }
    }
    // The phase rises linearly from 0 to about 2π every 6 s and repeats, which gives one full sine
    // cycle of the x drift.
    val autoPhase by rememberInfiniteTransition(label = "holo").animateFloat(0f, 6.2832f, infiniteRepeatable(tween(6_000, easing = LinearEasing)), label = "phase")
    // pointerInput is keyed on Unit, so the touch handler is installed once and works through the
    // shared states.
    Box(Modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(22.dp)).background(storeSoftSurface).testTag("product-showcase")
        .pointerInput(Unit) { awaitPointerEventScope { trackTouchHolo(touchActive, autoHolo, lastMotionAt, touchHoloX, touchHoloY) } }
        .drawWithContent {
            drawContent()
            // Read here, in the draw phase, so the drifting shine redraws without recomposing.
            val holoX = when { touchActive.value -> touchHoloX.value; autoHolo.value -> 0.5f + 0.3f * sin(autoPhase); else -> sensorHoloX.value }
            val holoY = when { touchActive.value -> touchHoloY.value; autoHolo.value -> 0.5f + 0.2f * sin(autoPhase * 0.7f); else -> sensorHoloY.value }
            // The radius is 0.6 of the shorter side, so on a 360 by 220 box it is 132, fading to
            // transparent at that edge.
            drawRect(Brush.radialGradient(listOf(Color.White.copy(alpha = 0.55f), Color(0x33FF9AD5), Color.Transparent),
                center = Offset(holoX * size.width, holoY * size.height), radius = size.minDimension * 0.6f))
        }, contentAlignment = Alignment.Center) {
        val bmp = bitmap
        if (bmp != null) Image(bmp.asImageBitmap(), device.name, contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize().padding(16.dp))
        else Text(device.brand.take(1).ifBlank { "R" }, color = storeMuted, fontSize = 56.sp, fontWeight = FontWeight.Black)
    }
}

/**
 * The form fields live only in this composable, while the order comes from the caller and follows
 * the current selection.
 */
@Composable
private fun StoreConsultationForm(order: StoreOrder, context: Context) {
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val city = remember { mutableStateOf("") }
    val date = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val comment = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf<String?>(null) }
    Column(Modifier.padding(vertical = 8.dp)) {
        Text("Консультация по ${order.device.name}", color = storeText, fontWeight = FontWeight.Black)
        StoreField(name, Slots.consultationFullNameLabel)
        StoreField(phone, Slots.consultationPhoneLabel)
        StoreField(city, Slots.consultationCityLabel)
        StoreField(date, Slots.consultationDateLabel)
        StoreField(email, Slots.consultationEmailLabel)
        StoreField(comment, Slots.consultationCommentLabel)
        // Disabled while a request is in flight; sendApplication sets loading and hands it, with
        // status, to submitConsultationRequest.
        Button(enabled = !loading.value, onClick = {
            sendApplication(scope, order, name.value, phone.value, city.value, email.value, date.value, comment, loading, context, status)
        }, content = Slots.sendRequestLabel)
        status.value?.let { Text(it, color = storeText, fontSize = 12.sp) }
    }
}

/** Checks name and phone, then sends through submitConsultationRequest (an SMS if the server refuses). */
private fun sendApplication(
    scope: kotlinx.coroutines.CoroutineScope, order: StoreOrder, name: String, phone: String, city: String, email: String, date: String,
    comment: MutableState<String>, loading: MutableState<Boolean>, context: Context, status: MutableState<String?>,
) {
    // The values are checked after trimming, so input made only of spaces counts as empty and
    // nothing is sent.
    val cleanName = name.trim()
    val cleanPhone = phone.trim()
    if (cleanName.isBlank() || cleanPhone.isBlank()) { status.value = "Укажите имя и телефон"; return }
    // Set before launching, so the button disables at once; clearing it is left to
    // submitConsultationRequest, which gets the same state.
    loading.value = true
    status.value = null
    scope.launch {
        // City, email and date are passed trimmed. The comment is passed as the state itself, and
        // the summary reads its value when the coroutine runs.
        submitConsultationRequest(order.device, order.months, order.firstPlan, order.afterPlan, order.gifts, order.operator, order.connection,
            order.color, order.discount, order.withInternet, cleanName, cleanPhone, city.trim(), email.trim(), date.trim(), comment, loading,
            context, order.summary(cleanName, cleanPhone, comment.value), status)
    }
}

@Composable
internal fun StoreField(state: MutableState<String>, label: @Composable () -> Unit, password: Boolean = false) {
    // One-line field bound to the given state; password masks the shown text without changing the
    // stored value.
    OutlinedTextField(state.value, { state.value = it }, label = label, singleLine = true, modifier = Modifier.fillMaxWidth(),
        visualTransformation = if (password) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None)
}

@Composable
private fun StoreQuickContact(cfg: RuMobileConfig, sel: StoreSelection, onClose: () -> Unit) {
    // A sheet over the page; a tap on the dimmed rest closes it.
    Box(Modifier.fillMaxSize().background(Color(0x66000000)).clickable(onClick = onClose), contentAlignment = Alignment.BottomCenter) {
        // The empty tap detector consumes taps on the sheet, so they never reach the scrim's
        // clickable and close the overlay.
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)).background(Color.White).pointerInput(Unit) { detectTapGestures { } }.padding(16.dp)) {
            // Empty topic, so the sent comment is just what the user typed; this is the only form
            // with a call button.
            StoreShortForm(cfg, sel, "", Slots.quickContactNameLabel, Slots.quickContactPhoneLabel, Slots.quickContactCommentLabel, Slots.consultationLabel, withCall = true)
        }
    }
}

/** The short request form (name, phone, comment) under the repair and insurance pages. */
@Composable
private fun StoreRequestForm(cfg: RuMobileConfig, sel: StoreSelection, topic: String) {
    Column(Modifier.padding(vertical = 8.dp)) {
        // Reuses the short form without a call button; the topic leads the comment that is sent.
        StoreShortForm(cfg, sel, topic, Slots.requestFormNameLabel, Slots.requestFormPhoneLabel, Slots.requestFormCommentLabel, Slots.sendRequestLabel, withCall = false)
    }
}

/** Name, phone and comment sent as an application on the chosen phone; [topic] leads the comment. */
@Composable
private fun StoreShortForm(
    cfg: RuMobileConfig, sel: StoreSelection, topic: String, nameLabel: @Composable () -> Unit, phoneLabel: @Composable () -> Unit,
    commentLabel: @Composable () -> Unit, submit: @Composable RowScope.() -> Unit, withCall: Boolean,
) {
    // Each form instance keeps its own name, phone, comment and status.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val comment = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf<String?>(null) }
    StoreField(name, nameLabel)
    StoreField(phone, phoneLabel)
    StoreField(comment, commentLabel)
    Row(Modifier.padding(top = 8.dp)) {
        // The order is resolved only on tap, and if orderOf returns null the tap does nothing and
        // shows no status. The comment goes in a fresh state holding topic and comment joined by
        // ". " with blanks dropped: topic T and comment C give "T. C". Writes made through that
        // state never reach the form's own comment field.
        Button(enabled = !loading.value, onClick = {
            val order = orderOf(cfg, sel) ?: return@Button
            val text = mutableStateOf(listOf(topic, comment.value).filter { it.isNotBlank() }.joinToString(". "))
            sendApplication(scope, order, name.value, phone.value, "", "", "", text, loading, context, status)
        }, content = submit)
        // Only the quick-contact sheet sets withCall.
        if (withCall) {
            Spacer(Modifier.width(8.dp))
            OutlinedButton(onClick = { dialStore(context) }, content = Slots.callLabel)
        }
    }
    status.value?.let { Text(it, color = storeText, fontSize = 12.sp) }
}

@Composable
internal fun RepairDropdownMenuRow(entry: RepairCatalogEntry, onClick: () -> Unit) {
    // Model on top, then brand, series and model code joined by dots with blanks skipped: brand B,
    // no series and code C give "B · C".
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp)) {
        Text(entry.model, color = storeText, fontWeight = FontWeight.Bold, fontSize = 13.sp)
        Text(listOf(entry.brand, entry.series, entry.modelCode).filter { it.isNotBlank() }.joinToString(" · "), color = storeMuted, fontSize = 11.sp)
    }
}

@Composable
internal fun RepairPartRow(price: RepairPartPrice) {
    // Prices are shown as the strings given. The refurbished line, the meta line and the note
    // appear only when non-blank.
    Column(Modifier.fillMaxWidth().padding(vertical = 3.dp).clip(RoundedCornerShape(12.dp)).border(1.dp, storeSoftBorder, RoundedCornerShape(12.dp)).padding(10.dp)) {
        Row {
            Text(price.title, color = storeText, fontWeight = FontWeight.Bold, fontSize = 13.sp, modifier = Modifier.weight(1f))
            Text(price.newPrice, color = storeText, fontWeight = FontWeight.Black, fontSize = 13.sp)
        }
        if (price.refurbPrice.isNotBlank()) Text("Восстановленная: ${price.refurbPrice}", color = storeMuted, fontSize = 11.sp)
        // Joins the part code, the model code and an official-price mark, skipping any that are
        // blank.
        val meta = listOf(price.partCode, price.modelCode, if (price.official) "официальная цена" else "").filter { it.isNotBlank() }.joinToString(" · ")
        if (meta.isNotBlank()) Text(meta, color = storeMuted, fontSize = 11.sp)
        if (price.note.isNotBlank()) Text(price.note, color = storeMuted, fontSize = 11.sp)
    }
}

/**
 * Repair tab: search models, pick one match, open its price list, filter its parts, and send a
 * request about it.
 */
@Composable
private fun StoreRepairSection(cfg: RuMobileConfig, sel: StoreSelection) {
    val entries = remember { mutableStateOf<List<RepairCatalogEntry>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val query = remember { mutableStateOf("") }
    val picked = remember { mutableStateOf<RepairCatalogEntry?>(null) }
    val opened = remember { mutableStateOf<RepairCatalogEntry?>(null) }
    val partQuery = remember { mutableStateOf("") }
    // The catalog is fetched once per entry into this tab; on failure error holds the message,
    // which may be null.
    LaunchedEffect(Unit) { runCatching { RuMobilePublicApi.repairCatalog() }.onSuccess { entries.value = it }.onFailure { error.value = it.message } }
    val all = entries.value.orEmpty()
    // Empty while the query is blank or still equals the picked model, so the list hides after a
    // pick. Otherwise model, code, brand, series and keywords are searched with the trimmed query.
    val matches: List<Any?> = if (query.value.isBlank() || picked.value?.model == query.value) emptyList() else all.filter { e ->
        listOf(e.model, e.modelCode, e.brand, e.series, e.keywords).any { it.contains(query.value.trim(), ignoreCase = true) }
    }
    // The opened entry changes only when the button is pressed, so picking another model keeps the
    // old prices until then.
    val entry = opened.value
    val parts: List<Any?> = entry?.services.orEmpty().filter { partQuery.value.isBlank() || it.title.contains(partQuery.value.trim(), ignoreCase = true) }
    // One key function serves both lists, which is why they are typed List<Any?>: an entry keys by
    // id, a part by title plus part code, and anything else by its index.
    val key: (Int, Any?) -> Any = { i, item -> (item as? RepairCatalogEntry)?.id ?: ((item as? RepairPartPrice)?.let { it.title + it.partCode } ?: i) }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 14.dp)) {
        item {
            // While the catalog is missing, this shows the error message or the loading text.
            if (entries.value == null) Text(error.value ?: "Загрузка…", color = storeMuted)
            // Typing clears the pick, which disables the open button until a match is chosen
            // again.
            OutlinedTextField(query.value, { query.value = it; picked.value = null }, label = Slots.repairModelSearchLabel, singleLine = true, modifier = Modifier.fillMaxWidth())
        }
        // Choosing a match stores it and copies its model into the search box, which empties the
        // match list.
        items(matches.size, key = { RepairCatalogPickerKey(key, matches)(it) }, contentType = { RepairCatalogPickerContentType(matches)(it) }) { index ->
            RepairCatalogPickerItem(matches) { picked.value = it; query.value = it.model }(this, index)
        }
        item {
            // Opening also resets the part filter.
            Button(enabled = picked.value != null, onClick = { opened.value = picked.value; partQuery.value = "" }, content = Slots.openPricesLabel)
        }
        if (entry != null) {
            item {
                Text(entry.model, color = storeText, fontWeight = FontWeight.Black, fontSize = 16.sp)
                if (entry.source.isNotBlank()) Text("Источник: ${entry.source}", color = storeMuted, fontSize = 11.sp)
                OutlinedTextField(partQuery.value, { partQuery.value = it }, label = Slots.repairPartSearchLabel, singleLine = true, modifier = Modifier.fillMaxWidth())
            }
            // Shown only when the entry has no services at all; a part filter that matches nothing
            // just leaves the list empty.
            if (entry.services.isEmpty()) item { Slots.repairNoPricesItem(this) }
            items(parts.size, key = { RepairPriceDetailKey(key, parts)(it) }, contentType = { RepairPriceDetailContentType(parts)(it) }) { index ->
                RepairPriceDetailItem(parts, entry)(this, index)
            }
        }
        // The topic names the opened model when there is one, else just the section word.
        item { StoreRequestForm(cfg, sel, "Ремонт" + (entry?.let { ": ${it.model}" } ?: "")) }
    }
}

@Composable
fun InsurancePlanRow(title: String, detail: String) {
    // The title takes the free width, and the detail sits at the end in the accent colour.
    Row(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Text(title, color = storeText, fontWeight = FontWeight.Black, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(detail, color = CodePrimary, fontWeight = FontWeight.Bold, fontSize = 12.sp)
    }
}

@Composable
fun InsuranceHelpText(text: String) {
    Text(text, color = storeMuted, fontSize = 12.sp, lineHeight = 17.sp, modifier = Modifier.padding(vertical = 2.dp))
}

@Composable
private fun StoreInsuranceSection(cfg: RuMobileConfig, sel: StoreSelection) {
    // Pairs each card title with its slot content; each pair becomes one lazy item in list order,
    // followed by the request form.
    val blocks: List<Pair<String, @Composable ColumnScope.() -> Unit>> = listOf(
        "Android: потеря и повреждение" to Slots.insuranceAndroidLossAndDamage,
        "Android: только повреждение" to Slots.insuranceAndroidDamageOnly,
        "Fold / Flip" to Slots.insuranceFoldFlip,
        "iPhone: потеря и повреждение" to Slots.insuranceIphoneLossAndDamage,
        "iPhone: только повреждение" to Slots.insuranceIphoneDamageOnly,
        "Как получить выплату" to Slots.insuranceClaimSteps,
        "Важно знать" to Slots.insuranceImportantNotes,
    )
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 14.dp)) {
        blocks.forEach { (title, block) ->
            item {
                Column(Modifier.fillMaxWidth().padding(vertical = 5.dp).clip(RoundedCornerShape(16.dp)).background(storeSoftSurface)
                    .border(1.dp, storeSoftBorder, RoundedCornerShape(16.dp)).padding(12.dp)) {
                    Text(title, color = storeText, fontSize = 15.sp, fontWeight = FontWeight.Black)
                    block()
                }
            }
        }
        // Insurance requests go out on the currently resolved phone, with a fixed topic.
        item { StoreRequestForm(cfg, sel, "Страховка телефона") }
    }
}

/** Three bars. */
@Composable
fun HamburgerIcon(modifier: Modifier, color: Color) {
    Canvas(modifier) {
        // The stroke is a ninth of the height, so a 27 px icon gets 3 px bars at y 5.94, 13.5 and
        // 21.06. Round caps extend each bar by half a stroke past both ends.
        val stroke = size.height / 9f
        listOf(0.22f, 0.5f, 0.78f).forEach { y ->
            drawLine(color, Offset(0f, size.height * y), Offset(size.width, size.height * y), strokeWidth = stroke, cap = StrokeCap.Round)
        }
    }
}
