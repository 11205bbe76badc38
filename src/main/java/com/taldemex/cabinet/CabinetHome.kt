/*
 * Draws the cabinet's home tab and its finance tab. Home shows a profile header, an ad carousel
 * loaded once from the public app-ads feed, category chips and the ad feed of posts. Every feed
 * answer goes through categoryFeedHandler, which replaces both the category list and the posts,
 * whether it comes from the full reload, a chip or a tapped category on a post. A post's author
 * gets edit and delete buttons; editing sets editingPost and showComposer, which open
 * AdPostEditDialog, and a save resends every other field of the post unchanged. The finance tab
 * shows the profile's finance_consent and, behind a password dialog, turns the server history off.
 */
package com.taldemex.cabinet

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The placement of the home carousel in the app-ads feed. */
private const val HomeAdPlacement = "cabinet_home"

/** A form key as the support forms name them: lower case, words joined by "_". */
fun normalizeHomeAdFormKey(formKey: String): String =
    formKey.trim().lowercase().replace(Regex("[\\s-]+"), "_")

/**
 * Each entry of the feed's items array becomes one slide; missing texts come out empty, and
 * autoplay and muted default to true when absent. Badges keep their array order, so ["new","-10%"]
 * shows on the card as "new · -10%".
 */
internal fun homeAdSlidesFrom(feed: JSONObject): List<HomeAdSlide> = feed.arr("items").objects().map { ad ->
    HomeAdSlide(
        id = ad.optString("id"),
        eyebrow = ad.optString("eyebrow"),
        title = ad.optString("title"),
        body = ad.optString("body"),
        price = ad.optString("price"),
        cta = ad.optString("cta"),
        formKey = ad.optString("form_key"),
        phone = ad.optString("phone"),
        accentHex = ad.optString("accent_hex"),
        badges = (0 until ad.arr("badges").length()).map { ad.arr("badges").optString(it) },
        mediaUrl = ad.optString("media_url"),
        mediaType = ad.optString("media_type"),
        autoplay = ad.optBoolean("autoplay", true),
        muted = ad.optBoolean("muted", true),
    )
}

/** Sets the post the composer edits and opens it. */
fun editPostHandler(editingPost: MutableState<JSONObject?>, showComposer: MutableState<Boolean>): (JSONObject) -> Unit = { post ->
    editingPost.value = post
    showComposer.value = true
}

/** Takes an ad-feed answer (one category's posts) into the feed and its category list. */
fun categoryFeedHandler(categories: MutableState<List<JSONObject>>, feed: MutableState<List<JSONObject>>): (JSONObject) -> Unit = { answer ->
    categories.value = answer.arr("categories").objects()
    feed.value = answer.arr("items").objects()
}

/**
 * Home tab: the feed is keyed to the token and the profile object, while the carousel loads only
 * once, without the token.
 */
@Composable
internal fun CabinetHome(
    token: String,
    me: JSONObject,
    loading: Boolean,
    onMessage: (String) -> Unit,
    reload: () -> Unit,
    openSupportForm: (String) -> Unit,
) {
    val slides = remember { mutableStateOf<List<HomeAdSlide>>(emptyList()) }
    val categories = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val feed = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val feedLoaded = remember { mutableStateOf(false) }
    val editingPost = remember { mutableStateOf<JSONObject?>(null) }
    val showComposer = remember { mutableStateOf(false) }
    // feedMessage drops null texts, since a failed call can have no message; it is made again only
    // when onMessage changes.
    val feedMessage: (String?) -> Unit = remember(onMessage) { { text -> if (text != null) onMessage(text) } }
    val scope = rememberCoroutineScope()
    // The reload lambda is remembered per token, so it keeps the token it was made with; each call
    // launches its own load.
    val feedReload: () -> Unit = remember(token) {
        {
            scope.launch {
                try {
                    categoryFeedHandler(categories, feed)(Spi4kaApi.adFeed(token))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    onMessage(e.message ?: "Лента не загрузилась")
                }
                // Set after the try, so a failed load also ends the spinner and lets the
                // empty-feed text show.
                feedLoaded.value = true
            }
        }
    }
    // Any failure leaves the carousel empty with no message to the user.
    LaunchedEffect(Unit) {
        slides.value = runCatching { homeAdSlidesFrom(Spi4kaApi.publicAppAds(HomeAdPlacement)) }.getOrDefault(emptyList())
    }
    // The feed reloads whenever the token or the profile object changes, so each refresh of me
    // also refreshes the feed.
    LaunchedEffect(token, me) { feedReload() }

    val posts = feed.value
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { CabinetStatusHeader(me, loading, reload) }
        if (slides.value.isNotEmpty()) {
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Slides are keyed by id, so a card keeps its item state, including its
                    // WebView, when the slide list changes.
                    items(slides.value, key = { it.id }) { HomeAdCard(it, openSupportForm) }
                }
            }
        }
        if (categories.value.isNotEmpty()) {
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // "Все" runs the full reload, which refills both the categories and the feed.
                    item { Chip("Все", false) { feedReload() } }
                    items(categories.value) { category ->
                        val slug = category.optString("slug")
                        Chip(category.optString("title").ifBlank { slug }, false) {
                            // A chip asks for its slug's feed; on success the answer replaces the
                            // category list and the posts, and on failure nothing is shown.
                            scope.launch { runCatching { Spi4kaApi.adFeed(token, slug) }.onSuccess(categoryFeedHandler(categories, feed)) }
                        }
                    }
                }
            }
        }
        // The spinner stays until the first load attempt ends; only after that can the empty-feed
        // text appear.
        if (!feedLoaded.value) {
            item { CircularProgressIndicator(color = Gold) }
        } else if (posts.isEmpty()) {
            item { Text("В ленте пока пусто.", color = TextSoft, fontSize = 12.sp) }
        }
        // AdPostItemContent is built for every item and returns a function that takes the item
        // scope and the index.
        items(posts.size) { index ->
            AdPostItemContent(posts, token, me.optInt("id"), categories, feed, feedMessage, feedReload, editingPost, showComposer).invoke(this, index)
        }
    }
    val post = editingPost.value
    // The dialog needs both the flag and a post; closing only clears showComposer, so editingPost
    // keeps the last post.
    if (showComposer.value && post != null) {
        AdPostEditDialog(post, token, onMessage, feedReload) { showComposer.value = false }
    }
}

@Composable
private fun CabinetStatusHeader(me: JSONObject, loading: Boolean, reload: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(top = 14.dp).clip(RoundedCornerShape(18.dp)).background(CabinetCard).padding(14.dp)) {
        // The name falls back from display_name to full_name, then to the word "Кабинет".
        Text(me.optString("display_name").ifBlank { me.optString("full_name") }.ifBlank { "Кабинет" }, color = TextMain, fontSize = 20.sp, fontWeight = FontWeight.Black)
        Text("Логин: ${me.optString("client_code")}", color = TextSoft, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The button is disabled while loading, so reload cannot be started twice from the
            // header.
            SmallButton(if (loading) "Обновляю..." else "Обновить", enabled = !loading, onClick = reload)
        }
    }
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun HomeAdCard(slide: HomeAdSlide, openSupportForm: (String) -> Unit) {
    val context = LocalContext.current
    // An accent that parseColor rejects makes the card use Gold.
    val accent = runCatching { Color(android.graphics.Color.parseColor(slide.accentHex)) }.getOrDefault(Gold)
    Column(Modifier.clip(RoundedCornerShape(18.dp)).background(CabinetCard).padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Only html media with an address get a WebView; any other media type shows the text part
        // alone.
        if (slide.mediaType == "html" && slide.mediaUrl.isNotBlank()) {
            // The ad's own page: its "openForm(key)" reaches the app through the bridge.
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        // The WebView is built once in factory; with no update block, a later
                        // change of the slide's mediaUrl does not reload the page.
                        settings.javaScriptEnabled = true
                        addJavascriptInterface(HomeAdJsBridge(openSupportForm), "GksHomeAd")
                        loadUrl(AppSettings.serverUrl(slide.mediaUrl))
                    }
                },
                modifier = Modifier.height(140.dp),
            )
        }
        Text(slide.eyebrow, color = accent, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Text(slide.title, color = TextMain, fontSize = 17.sp, fontWeight = FontWeight.Black)
        Text(slide.body, color = TextSoft, fontSize = 12.sp)
        // Badges are joined with " · " onto one line and the line is left out when there are none.
        if (slide.badges.isNotEmpty()) Text(slide.badges.joinToString(" · "), color = TextMuted, fontSize = 11.sp)
        if (slide.price.isNotBlank()) Text(slide.price, color = Gold, fontWeight = FontWeight.Bold)
        // The form key wins: "Car - Repair" becomes car_repair and opens that form; only without a
        // key does a phone number open the dialer, and with neither the button does nothing.
        SmallButton(slide.cta.ifBlank { "Подробнее" }) {
            when {
                slide.formKey.isNotBlank() -> openSupportForm(normalizeHomeAdFormKey(slide.formKey))
                // FLAG_ACTIVITY_NEW_TASK is added to the dial intent before it starts from the
                // composable's context.
                slide.phone.isNotBlank() -> context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + slide.phone)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }
}

/** One post of the ad feed: its category opens that category's feed; the author may edit or delete it. */
@Composable
fun AdPostCard(
    post: JSONObject,
    token: String,
    currentClientId: Int,
    onEditPost: (JSONObject) -> Unit,
    onCategoryFeed: (JSONObject) -> Unit,
    onMessage: (String?) -> Unit,
    reload: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(CabinetCard).padding(12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(post.optString("title"), color = TextMain, fontSize = 15.sp, fontWeight = FontWeight.Black)
        val category = post.optString("category")
        if (category.isNotBlank()) {
            // Tapping the category asks for the feed with the category text as its slug, and
            // onCategoryFeed receives the whole answer.
            Text(category, color = Gold, fontSize = 11.sp, modifier = Modifier.clickable {
                scope.launch {
                    runCatching { Spi4kaApi.adFeed(token, category) }
                        .onSuccess(onCategoryFeed)
                        .onFailure { onMessage(it.message) }
                }
            })
        }
        // The price line shows only above zero; a missing price_krw reads as 0 and hides it.
        if (post.optInt("price_krw") > 0) Text("${post.optInt("price_krw")} ₩", color = TextMain, fontSize = 13.sp)
        Text(post.optString("description"), color = TextSoft, fontSize = 12.sp)
        Text(post.optString("author_name"), color = TextMuted, fontSize = 11.sp)
        // The buttons appear only to the post's author; a profile without an id gives 0, which
        // this check never accepts.
        if (currentClientId > 0 && post.optInt("author_client_id") == currentClientId) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                SmallButton("Редактировать") { onEditPost(post) }
                SmallButton("Удалить") {
                    scope.launch {
                        // onMessage here takes String?, so it is wrapped to fit apiRun; reload
                        // refreshes the feed after the delete.
                        apiRun({ onMessage(it) }, reload) {
                            Spi4kaApi.deleteAdPublication(token, post.optInt("id"))
                            "Публикация удалена"
                        }
                    }
                }
            }
        }
    }
}

/** The card effects a post can have (key to label); "" is none. */
private val ContainerEffects = listOf("" to "Без эффекта", "glow" to "Свечение", "glass" to "Стекло", "pulse" to "Пульс")

/** Edits a post's text, price and card effect; its contacts and other styles go back as they were. */
@Composable
private fun AdPostEditDialog(post: JSONObject, token: String, onMessage: (String) -> Unit, reload: () -> Unit, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The fields are remembered per post, so another post starts fresh while typed text survives
    // recomposition.
    val title = remember(post) { mutableStateOf(post.optString("title")) }
    // The price is edited as text and turned back into a number only on save.
    val price = remember(post) { mutableStateOf(post.optInt("price_krw").toString()) }
    val description = remember(post) { mutableStateOf(post.optString("description")) }
    val containerEffect = remember(post) { mutableStateOf(post.optString("container_effect")) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Публикация") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                CabinetField(title, "Заголовок")
                CabinetField(price, "Цена, ₩")
                CabinetField(description, "Описание")
                Text("Эффект карточки", color = TextSoft, fontSize = 12.sp)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Picker items are keyed by the effect key, and the tapped one's key becomes
                    // the chosen effect.
                    items(
                        ContainerEffects.size,
                        key = containerEffectPickerItemKey({ it.first }, ContainerEffects),
                        contentType = containerEffectPickerItemContentType(containerEffectPickerNullContentType, ContainerEffects),
                        itemContent = containerEffectPickerItemContent(ContainerEffects, containerEffect.value) { containerEffect.value = it.first },
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                scope.launch {
                    apiRun(onMessage, reload) {
                        // Every field the dialog does not edit is sent back as the post had it,
                        // with container_alpha at 100 when missing; a price that is not a whole
                        // number goes out as 0, e.g. "12,000" gives 0.
                        Spi4kaApi.updateAdPublication(
                            token, post.optInt("id"), title.value.trim(), post.optString("category"), price.value.trim().toIntOrNull() ?: 0,
                            description.value.trim(), post.optString("contact_phone"), post.optString("address_text"), post.optString("map_query"),
                            post.optString("title_effect"), post.optString("category_effect"), post.optString("title_font"),
                            post.optString("description_font"), post.optString("inline_font"), post.optString("title_color"),
                            post.optString("category_color"), post.optString("description_color"), post.optString("container_color"),
                            post.optInt("container_alpha", 100), containerEffect.value, post.optString("inline_target"),
                            post.optString("inline_effect"), post.optString("inline_color"),
                        )
                        // onClose runs only after the update returns, so a failed save leaves the
                        // dialog open with the entered values.
                        onClose()
                        "Публикация сохранена"
                    }
                }
            }) { Text("Сохранить") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Отмена") } },
    )
}

/** The finance tab: the calculator's data stays on the device; the server's finance history can be turned off. */
@Composable
internal fun CabinetCalc(token: String, me: JSONObject, onMessage: (String) -> Unit, reload: () -> Unit) {
    val scope = rememberCoroutineScope()
    val disableFinanceOpen = remember { mutableStateOf(false) }
    val disablePassword = remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Финансы", color = TextMain, fontSize = 20.sp, fontWeight = FontWeight.Black)
        Text("Записи калькулятора хранятся только на этом устройстве.", color = TextSoft, fontSize = 12.sp)
        // consent comes from the profile passed in, so this line changes only after reload brings
        // a new me.
        val consent = me.optBoolean("finance_consent")
        Text(if (consent) "Финансовая история на сервере: включена" else "Финансовая история на сервере: выключена", color = TextMain, fontSize = 13.sp)
        // The button only opens the password dialog; the history is left untouched until the
        // dialog is confirmed.
        if (consent) CabinetButton("Отключить финансовую историю") { disableFinanceOpen.value = true }
    }
    // calculatorDisableFinanceHistory gets the password and open-flag states themselves, not their
    // values, and apiRun gets reload so the profile is fetched again.
    if (disableFinanceOpen.value) {
        AlertDialog(
            onDismissRequest = { disableFinanceOpen.value = false },
            title = { Text("Удалить финансовую историю?") },
            text = { CabinetField(disablePassword, "Пароль", password = true) },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { apiRun(onMessage, reload) { calculatorDisableFinanceHistory(token, disablePassword, disableFinanceOpen) } }
                }) { Text("Удалить", color = Red) }
            },
            dismissButton = { TextButton(onClick = { disableFinanceOpen.value = false }) { Text("Отмена") } },
        )
    }
}
