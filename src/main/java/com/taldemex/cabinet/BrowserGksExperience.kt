/*
 * Runs the in-app browser as one composable that keeps tab records in a state list and their
 * WebViews in a plain map keyed by tab id, each view built on first use by pageView. The WebView
 * callbacks write back into the tab list, the address field, the per-tab error map and the visit
 * history, and the screen recomposes from those. Bookmarks and history are JSON arrays in a
 * private SharedPreferences file, read once into state and rewritten whole after each change. A
 * second, hidden WebView hosts the local AI page: each question goes to it as one JSON payload
 * through evaluateJavascript, and replies return through a registered JS bridge into the message
 * list. Site location prompts go through a dialog, which may first ask for the app's own runtime
 * permission.
 */
package com.taldemex.cabinet

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

// The browser palette (the cabinet's dark theme with a neon accent).
internal val MainText = TextMain
/**
 * MainText and MutedText reuse the cabinet's text colours; the three values below are fixed ARGB
 * colours for this screen.
 */
internal val MutedText = TextSoft
/**
 * Accent used to tint the quick-link and library-row icons.
 */
internal val Neon = Color(0xFF39E6FF)
internal val NeonDeep = Color(0xFF0B5366)
/**
 * Fill behind the quick-link tiles and the bookmark and history rows.
 */
internal val BgSoft = Color(0xFF1A2538)

/** The browser's own prefs: bookmarks and history. */
internal const val BrowserPrefs = "gks_browser"

/** The page the local AI sheet runs in a hidden WebView (src/main/assets), and its JS bridge's name. */
internal const val LocalAiPage = "file:///android_asset/local_ai.html"
/**
 * The name the bridge object is registered under with addJavascriptInterface, so the page's script
 * reaches it as a global of this name.
 */
internal const val LocalAiBridge = "GksLocalAi"

/**
 * Title given to every blank tab; goHome puts it back when it returns a tab to the start page.
 */
private const val NewTabTitle = "Новая вкладка"
/**
 * Set as the user agent by toggleDesktop when desktop mode is turned on; turning it off sets null,
 * which restores the WebView's default.
 */
private const val DesktopUserAgent = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Safari/537.36"

/** The start page's quick links: title, target ("local-ai" opens the AI sheet) and icon. */
internal val browserQuickLinks: List<Triple<String, String, ImageVector>> = listOf(
    Triple("Локальный ИИ", "local-ai", Icons.Rounded.AutoAwesome),
    Triple("Поиск", "https://search.example", Icons.Rounded.Search),
    Triple("VPN кабинет", "https://vpn-cabinet.example", Icons.Rounded.Shield),
)

/** What the address field loads: a URL with a scheme as typed, a bare host over https, any other text as a search. */
internal fun gksAddressUrl(text: String): String {
    // Trimming first lets a pasted address with stray spaces around it still match the rules
    // below.
    val typed = text.trim()
    // Cases are tried in order: text opening with a scheme and "://" is loaded as typed; text with
    // no space and at least one dot gains an https prefix; anything else becomes a search query,
    // URL-encoded, so "cat food" is sent as "cat+food".
    return when {
        Regex("^[A-Za-z][A-Za-z0-9+.-]*://").containsMatchIn(typed) -> typed
        ' ' !in typed && '.' in typed -> "https://$typed"
        else -> "https://search.example/search?q=" + URLEncoder.encode(typed, "UTF-8")
    }
}

/**
 * An absent key reads as an empty array, so a first run yields an empty list; a stored string that
 * is not a JSON array makes the JSONArray constructor throw, and a missing field falls back to 0
 * or an empty string through the opt getters.
 */
internal fun loadGksBookmarks(prefs: SharedPreferences): List<GksBrowserBookmark> =
    JSONArray(prefs.getString("bookmarks_v1", null) ?: "[]").objects().map {
        GksBrowserBookmark(it.optLong("id"), it.optString("title"), it.optString("url"), it.optLong("created_at"))
    }

/**
 * Rewrites the whole list under the same key the loader reads; apply() stores it asynchronously,
 * so the in-memory list is what the screen relies on meanwhile.
 */
internal fun saveGksBookmarks(prefs: SharedPreferences, bookmarks: List<GksBrowserBookmark>) {
    val array = JSONArray()
    bookmarks.forEach { array.put(JSONObject().put("id", it.id).put("title", it.title).put("url", it.url).put("created_at", it.createdAt)) }
    prefs.edit().putString("bookmarks_v1", array.toString()).apply()
}

/**
 * Same layout as the bookmarks: absent key gives an empty list, and missing fields fall back to 0
 * or an empty string.
 */
internal fun loadGksVisits(prefs: SharedPreferences): List<GksBrowserVisit> =
    JSONArray(prefs.getString("history_v1", null) ?: "[]").objects().map {
        GksBrowserVisit(it.optString("title"), it.optString("url"), it.optLong("visited_at"))
    }

/**
 * Rewrites the full history each time, newest first as kept in memory, under the key loadGksVisits
 * reads.
 */
internal fun saveGksVisits(prefs: SharedPreferences, visits: List<GksBrowserVisit>) {
    val array = JSONArray()
    visits.forEach { array.put(JSONObject().put("title", it.title).put("url", it.url).put("visited_at", it.visitedAt)) }
    prefs.edit().putString("history_v1", array.toString()).apply()
}

/** The words the sheet shows for a status payload of the local model's page. */
private fun localAiStatusText(payload: String): String = when (payload) {
    "ready" -> "Модель готова, работает на устройстве"
    "busy" -> "Модель думает..."
    else -> payload
}

/**
 * A fixed 92dp tile whose whole area is clickable; the title may wrap to two lines before it is
 * cut with an ellipsis.
 */
@Composable
internal fun GksQuickLink(title: String, icon: ImageVector, onClick: () -> Unit) {
    // Clip comes before background and clickable so the fill and the press ripple both follow the
    // rounded shape, and padding comes last so the click area includes it.
    Column(
        Modifier.width(92.dp).clip(RoundedCornerShape(16.dp)).background(BgSoft).clickable(onClick = onClick).padding(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The icon carries no content description; the title text below labels the tile.
        Icon(icon, null, Modifier.size(26.dp), tint = Neon)
        Text(title, color = MainText, fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * One bookmark or history entry: tapping the row opens it, and the trailing button deletes it.
 */
@Composable
internal fun GksLibraryRow(title: String, url: String, icon: ImageVector, onOpen: () -> Unit, onDelete: () -> Unit) {
    // Padding is only at the start so the delete button sits flush with the end edge.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(BgSoft).clickable(onClick = onOpen).padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(icon, null, Modifier.size(20.dp), tint = Neon)
        Column(Modifier.weight(1f)) {
            // A page that reported no title is listed by its URL instead of a blank line.
            Text(title.ifBlank { url }, color = MainText, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(url, color = MutedText, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        IconButton(onClick = onDelete, content = BrowserGksSlots.deleteIcon)
    }
}

/**
 * Assistant replies use the main text colour and the user's own lines are white, which is the only
 * difference between the two kinds of bubble.
 */
@Composable
internal fun AiSheetBubble(message: LocalAiMessage) {
    Text(
        message.text,
        Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
        color = if (message.assistant) MainText else Color.White,
        fontSize = 13.sp,
    )
}

/**
 * The in-app browser: tabs of WebViews, the address field, the start page (quick links, bookmarks,
 * history), the page-error page, the sites' location prompt and the local AI sheet. A link that
 * another app sent (BrowserGksExternalNavigation) opens in a new tab. [open] is set while it shows.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun BrowserGksExperience(open: MutableState<Boolean>) {
    // Short alias for the shared slot lambdas used throughout the layout below.
    val ui = BrowserGksSlots
    val context = LocalContext.current
    // Re-read only when the context changes, so every save below writes to the same prefs file.
    val prefs = remember(context) { context.getSharedPreferences(BrowserPrefs, Context.MODE_PRIVATE) }
    // The browser starts with one blank tab of id 1, which shows the start page.
    val tabs = remember { mutableStateListOf(GksBrowserTab(1L, NewTabTitle, "")) }
    // Ids are handed out from here and only increase, so a closed tab's id is never reused for a
    // new tab or its WebView.
    val nextId = remember { mutableLongStateOf(2L) }
    // Id of the visible tab; the address field and toolbar act on it.
    val current = remember { mutableLongStateOf(1L) }
    // Holds a main-frame load error per tab id; while an entry exists, that tab shows the error
    // page instead of its WebView.
    val issues = remember { mutableStateMapOf<Long, GksPageIssue>() }
    // A plain map, not state: adding or removing views never triggers recomposition, and remember
    // keeps them alive across recompositions until closeTab or the dispose effect destroys them.
    val webViews = remember { HashMap<Long, WebView>() }
    // The field's text is kept apart from the tab's URL, so typing changes nothing until a load or
    // a page callback sets it.
    val address = remember { mutableStateOf("") }
    // Read from prefs once, when this composable first enters composition; after that the state is
    // the source and each change is saved back.
    val bookmarks = remember { mutableStateOf(loadGksBookmarks(prefs)) }
    val visits = remember { mutableStateOf(loadGksVisits(prefs)) }
    val confirmClear = remember { mutableStateOf(false) }
    // A pending site location request; while it is non-null the permission dialog at the end of
    // this function is shown.
    val geo = remember { mutableStateOf<GksGeoRequest?>(null) }
    val findOpen = remember { mutableStateOf(false) }
    val findQuery = remember { mutableStateOf("") }
    val aiOpen = remember { mutableStateOf(false) }
    val aiMessages = remember { mutableStateListOf<LocalAiMessage>() }
    val aiStatus = remember { mutableStateOf("Загрузка локальной модели...") }
    val aiInput = remember { mutableStateOf("") }
    // Built lazily by aiPage and then reused, so the model's page loads only once per browser
    // session.
    val aiView = remember { mutableStateOf<WebView?>(null) }
    // Falls back to the first tab if the current id is gone; tabs.first() needs the list
    // non-empty, which closeTab keeps true by opening a new tab when the last one closes.
    val tab = tabs.firstOrNull { it.id == current.longValue } ?: tabs.first()

    // Replaces a tab record by id; an id no longer in the list, such as a closed tab's, is ignored
    // rather than throwing.
    fun update(id: Long, change: (GksBrowserTab) -> GksBrowserTab) {
        val index = tabs.indexOfFirst { it.id == id }
        if (index >= 0) tabs[index] = change(tabs[index])
    }

    // One WebView per tab id, created and configured on first request and returned as-is
    // afterwards, so the settings and clients below are set once per tab.
    fun pageView(id: Long): WebView = webViews.getOrPut(id) {
        WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.setGeolocationEnabled(true)
            webViewClient = object : WebViewClient() {
                // Returning false lets the WebView load http and https itself; any other scheme is
                // handed to openExternal, whose failure runCatching swallows, and returning true
                // keeps the WebView from trying to load it.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    if (request.url.scheme == "http" || request.url.scheme == "https") return false
                    runCatching { openExternal(context, request.url.toString()) }
                    return true
                }

                // Records the URL as soon as loading starts; the address field follows only for
                // the visible tab, so a background tab never overwrites it.
                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    update(id) { it.copy(url = url) }
                    if (id == current.longValue) address.value = url
                }

                override fun onPageFinished(view: WebView, url: String) {
                    // A blank or missing title falls back to the URL's host, and a URL with no
                    // host, such as a data URL, falls back to the whole URL.
                    val title = view.title?.takeIf { it.isNotBlank() } ?: Uri.parse(url).host ?: url
                    update(id) { it.copy(title = title, url = url) }
                    // A failed load is not a visit; a reload of the newest visit is not a new one.
                    if (issues[id] != null || visits.value.firstOrNull()?.url == url) return
                    // New visits go to the front; the duplicate check above only compares the
                    // newest entry, so returning to an older page adds it again.
                    visits.value = listOf(GksBrowserVisit(title, url)) + visits.value
                    saveGksVisits(prefs, visits.value)
                }

                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    // Errors from images, scripts and other subresources are ignored; only a
                    // failed main document replaces the page.
                    if (!request.isForMainFrame) return
                    // The failed URL is kept so the error page's retry can load it again; the
                    // entry recorded here is also what onPageFinished checks to keep the failure
                    // out of history.
                    issues[id] = GksPageIssue("Страница не открылась", error.description?.toString().orEmpty(), request.url.toString())
                }
            }
            webChromeClient = object : WebChromeClient() {
                // The site's callback is held in state until the dialog below, or the permission
                // launcher, answers it.
                override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                    geo.value = GksGeoRequest(origin, callback)
                }

                override fun onGeolocationPermissionsHidePrompt() {
                    // The WebView withdrew the prompt, so the dialog disappears without an answer.
                    geo.value = null
                }
            }
        }
    }

    // Defaults to the current tab; clearing the error first makes the error page give way, and the
    // tab's URL is set before the WebView reports anything, so the start page is left at once. The
    // URL is passed through AppSettings.serverUrl before loading.
    fun load(url: String, id: Long = current.longValue) {
        issues.remove(id)
        update(id) { it.copy(url = url) }
        if (id == current.longValue) address.value = url
        pageView(id).loadUrl(AppSettings.serverUrl(url))
    }

    fun select(id: Long) {
        current.longValue = id
        // A tab with no URL yields an empty field, which matches its start page.
        address.value = tabs.firstOrNull { it.id == id }?.url.orEmpty()
    }

    fun newTab(url: String = "") {
        // Post-increment takes the current value and then bumps it: the first new tab gets 2, the
        // next 3.
        val id = nextId.longValue++
        tabs += GksBrowserTab(id, NewTabTitle, "")
        select(id)
        // A blank URL leaves the new tab on the start page.
        if (url.isNotBlank()) load(url, id)
    }

    fun closeTab(id: Long) {
        // The WebView is destroyed before the record goes, and its error entry is dropped with it.
        webViews.remove(id)?.destroy()
        issues.remove(id)
        tabs.removeAll { it.id == id }
        // Emptying the list opens a fresh blank tab; closing the visible tab selects the last
        // remaining one, while closing a background tab leaves the selection alone.
        if (tabs.isEmpty()) newTab() else if (current.longValue == id) select(tabs.last().id)
    }

    // Stops the current load and clears the tab's URL and error, which brings back the start page;
    // the tab's WebView stays in the map for reuse.
    fun goHome() {
        webViews[current.longValue]?.stopLoading()
        issues.remove(current.longValue)
        update(current.longValue) { it.copy(title = NewTabTitle, url = "") }
        address.value = ""
    }

    fun toggleDesktop() {
        // tab is read at call time, so the flag, the settings and the reload all apply to the
        // visible tab.
        val desktop = !tab.desktopMode
        update(tab.id) { it.copy(desktopMode = desktop) }
        pageView(tab.id).settings.apply {
            userAgentString = if (desktop) DesktopUserAgent else null
            // Wide viewport and overview mode together make a desktop layout fit the screen width;
            // both are turned off again with the flag.
            useWideViewPort = desktop
            loadWithOverviewMode = desktop
        }
        // Only a loaded page is reloaded; on a blank tab the settings wait for its next load.
        if (tab.url.isNotBlank()) pageView(tab.id).reload()
    }

    // Loads into the current tab; the single-argument form is what the start page's open handlers
    // are given.
    fun openUrl(url: String) = load(url)

    // Removes by id, which addBookmark keeps unique, then saves the shortened list.
    val deleteBookmark: (GksBrowserBookmark) -> Unit = { bookmark ->
        bookmarks.value = bookmarks.value.filterNot { it.id == bookmark.id }
        saveGksBookmarks(prefs, bookmarks.value)
    }
    // Removes by identity, so only the tapped entry goes even when another visit has the same
    // title, URL and time.
    val deleteVisit: (GksBrowserVisit) -> Unit = { visit ->
        visits.value = visits.value.filterNot { it === visit }
        saveGksVisits(prefs, visits.value)
    }

    fun addBookmark() {
        // Nothing is added for a blank tab or for a URL that is already bookmarked.
        if (tab.url.isBlank() || bookmarks.value.any { it.url == tab.url }) return
        // Uses the current time unless that is not above the largest existing id; with ids up to
        // 5000 and a clock reading 4000 the new id is 5001, so ids stay unique for the list keys.
        val id = maxOf(System.currentTimeMillis(), (bookmarks.value.maxOfOrNull { it.id } ?: 0L) + 1)
        bookmarks.value = bookmarks.value + GksBrowserBookmark(id, tab.title, tab.url)
        saveGksBookmarks(prefs, bookmarks.value)
    }

    // Runs when the system permission dialog closes, passing the user's answer to the waiting site
    // with retain set to false, then clears the request.
    val locationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        geo.value?.let { it.callback.invoke(it.origin, granted, false) }
        geo.value = null
    }

    fun answerGeo(allow: Boolean) {
        val request = geo.value ?: return
        // A site's location needs the app's location permission too; it is asked for on the first "allow".
        if (allow && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The request stays in geo while the system dialog is up, so the launcher result above
            // can still answer it.
            locationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
            return
        }
        // retain is false, so the WebView does not remember the answer and the site must ask again
        // next time.
        request.callback.invoke(request.origin, allow, false)
        geo.value = null
    }

    // Builds the hidden page on the first call and stores it in aiView; later calls return the
    // same view with its bridge and chat state.
    fun aiPage(): WebView = aiView.value ?: WebView(context).apply {
        settings.javaScriptEnabled = true
        // Only this app's own page gets the bridge, never a site's tab.
        addJavascriptInterface(
            LocalWebLlmBridge(
                statusHandler = { aiStatus.value = localAiStatusText(it) },
                replyHandler = { aiMessages += LocalAiMessage(true, it) },
            ),
            LocalAiBridge,
        )
        // Loads the bundled page; questions sent before it finishes loading reach a page whose
        // script may not be ready yet.
        loadUrl(LocalAiPage)
    }.also { aiView.value = it }

    /** Sends the chat so far (and the page to retell, if any) to the local model's page. */
    fun ask(shown: String, page: JSONObject?) {
        // The question is appended before the payload is built, so it is the last message sent to
        // the model.
        aiMessages += LocalAiMessage(false, shown)
        val messages = JSONArray()
        // The whole visible chat is sent on every question, with each message's assistant flag
        // turned into its role.
        aiMessages.forEach { messages.put(JSONObject().put("role", if (it.assistant) "assistant" else "user").put("content", it.text)) }
        // A page object switches the model from chat to summary mode.
        val payload = JSONObject().put("mode", if (page == null) "chat" else "summary").put("messages", messages)
        if (page != null) payload.put("page", page)
        // JSONObject.quote turns the payload into a JavaScript string literal, so the page
        // receives one string to parse; the script's result is discarded.
        aiPage().evaluateJavascript("window.gksLocalAsk(" + JSONObject.quote(payload.toString()) + ")", null)
    }

    fun summarize() {
        // The tab is captured at press time, so the summary names that page even if another tab is
        // selected before the text comes back.
        val pageTab = tab
        if (pageTab.url.isBlank()) {
            aiStatus.value = "Откройте страницу, чтобы пересказать её"
            return
        }
        // evaluateJavascript hands back the result JSON-encoded; JSONTokener decodes the string
        // literal, and a null or unparsable result becomes empty text.
        pageView(pageTab.id).evaluateJavascript("document.body ? document.body.innerText : ''") { raw ->
            val text = runCatching { JSONTokener(raw).nextValue() as? String }.getOrNull().orEmpty()
            ask("Перескажи страницу «${pageTab.title}»", JSONObject().put("title", pageTab.title).put("url", pageTab.url).put("text", text))
        }
    }

    // Read on every recomposition; a new URL from another app changes the key of the effect below.
    val pending = BrowserGksExternalNavigation.pendingUrl
    // Runs once for each distinct pending URL: it shows the browser, opens the link in a new tab,
    // and only then consumes it.
    LaunchedEffect(pending) {
        if (pending == null) return@LaunchedEffect
        open.value = true
        newTab(pending)
        BrowserGksExternalNavigation.consume(pending)
    }
    // Keyed on Unit, so it runs once; leaving composition destroys every tab's WebView and the AI
    // page.
    DisposableEffect(Unit) {
        onDispose {
            webViews.values.forEach { it.destroy() }
            aiView.value?.destroy()
        }
    }

    Surface(Modifier.fillMaxSize(), color = CabinetBg) {
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = ::goHome, content = ui.homeIcon)
                    OutlinedTextField(
                        value = address.value,
                        onValueChange = { address.value = it },
                        modifier = Modifier.weight(1f),
                        placeholder = if (LocalConfiguration.current.screenWidthDp < 360) ui.addressPlaceholderCompact else ui.addressPlaceholder,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                        keyboardActions = KeyboardActions(onGo = { if (address.value.isNotBlank()) load(gksAddressUrl(address.value)) }),
                    )
                    // The badge follows the tab's loaded URL, not the text being typed.
                    if (tab.url.startsWith("https://")) Box(Modifier.padding(start = 6.dp)) { ui.shieldBadge() }
                }
                LazyRow(Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Chips are keyed by tab id so each keeps its identity when tabs before it
                    // close; titles are cut to 18 characters.
                    items(tabs, key = { it.id }) { item ->
                        Chip(item.title.take(18), item.id == tab.id) { select(item.id) }
                        IconButton(onClick = { closeTab(item.id) }, content = ui.closeTabIcon)
                    }
                    item { Chip("+", false) { newTab() } }
                }
                LazyRow(Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    item { Chip("ПК-версия", tab.desktopMode) { toggleDesktop() } }
                    // Disabled on the start page, where there is no URL to bookmark.
                    item { SmallButton("В закладки", enabled = tab.url.isNotBlank()) { addBookmark() } }
                    item { SmallButton("ИИ") { aiOpen.value = true } }
                    item { TextButton(onClick = { findOpen.value = !findOpen.value }, enabled = tab.url.isNotBlank()) { ui.findOnPageLabel() } }
                    item { SmallButton("Закрыть браузер") { open.value = false } }
                }
                if (findOpen.value && tab.url.isNotBlank()) {
                    Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Every keystroke reruns the search over the page, and Next moves forward
                        // through the matches.
                        OutlinedTextField(findQuery.value, { findQuery.value = it; pageView(tab.id).findAllAsync(it) }, Modifier.weight(1f), singleLine = true)
                        SmallButton("Далее") { pageView(tab.id).findNext(true) }
                    }
                }
                // An error page wins over everything, then a blank URL shows the start page, and
                // only otherwise the tab's WebView.
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    val issue = issues[tab.id]
                    when {
                        // Retry loads the failed URL into the visible tab, which is the one whose
                        // error is shown.
                        issue != null -> GksPageIssueView(issue, retry = { load(issue.url) }, home = ::goHome)
                        tab.url.isBlank() -> LazyColumn(Modifier.fillMaxSize().padding(horizontal = 14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            item {
                                Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    ui.shieldIcon()
                                    Text("Браузер GKS", color = MainText, fontSize = 20.sp, fontWeight = FontWeight.Black)
                                }
                            }
                            item {
                                val links = browserQuickLinks
                                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                    // Quick links are keyed by their target, so the targets must
                                    // stay distinct.
                                    items(
                                        links.size,
                                        key = BrowserStartItemKey({ (it as Triple<*, *, *>).second!! }, links),
                                        contentType = BrowserStartItemContentType(BrowserStartNullContentType(), links),
                                    ) { BrowserStartItemContent(links, onAi = { aiOpen.value = true }, onBackground = {}, onOpen = ::openUrl)(this, it) }
                                }
                            }
                            val marks = bookmarks.value
                            if (marks.isNotEmpty()) item { Text("Закладки", color = MainText, fontWeight = FontWeight.Bold) }
                            // Bookmarks are keyed by id, which addBookmark keeps unique.
                            items(
                                marks.size,
                                key = LibraryItemKey({ (it as GksBrowserBookmark).id }, marks),
                                contentType = BookmarkContentType(LibraryNullContentType(), marks),
                            ) {
                                BookmarkItem(marks, { LibraryBookmarkOpen(::openUrl, it)() }, { LibraryBookmarkDelete(deleteBookmark, it)() })(this, it)
                            }
                            val history = visits.value
                            if (history.isNotEmpty()) {
                                item {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text("История", Modifier.weight(1f), color = MainText, fontWeight = FontWeight.Bold)
                                        SmallButton("Очистить историю") { confirmClear.value = true }
                                    }
                                }
                            }
                            // History has no key, so entries are matched by position and repeated
                            // URLs are allowed.
                            items(history.size, contentType = VisitContentType(LibraryNullContentType(), history)) {
                                VisitItem(history, { LibraryVisitOpen(::openUrl, it)() }, { LibraryVisitDelete(deleteVisit, it)() })(this, it)
                            }
                            item(content = ui.versionFooter)
                            item(content = ui.bottomSpacer)
                        }
                        // One WebView a tab: switching tabs shows that tab's own view.
                        else -> key(tab.id) {
                            // The view is detached from any earlier parent first, since adding a
                            // view that still has a parent throws; key(tab.id) makes a new
                            // AndroidView for each tab.
                            AndroidView(factory = { pageView(tab.id).also { (it.parent as? ViewGroup)?.removeView(it) } }, modifier = Modifier.fillMaxSize())
                        }
                    }
                }
            }
            // The sheet covers the bottom 80% of the screen over the browser, which stays composed
            // underneath.
            if (aiOpen.value) {
                Surface(
                    Modifier.align(Alignment.BottomCenter).fillMaxWidth().fillMaxHeight(0.8f),
                    shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
                    color = CabinetCard,
                ) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("Локальный ИИ", Modifier.weight(1f), color = MainText, fontSize = 18.sp, fontWeight = FontWeight.Black)
                            SmallButton("Скрыть") { aiOpen.value = false }
                        }
                        Text(aiStatus.value, color = MutedText, fontSize = 11.sp)
                        // The model's page runs here, out of sight.
                        AndroidView(factory = { aiPage().also { (it.parent as? ViewGroup)?.removeView(it) } }, modifier = Modifier.size(1.dp))
                        // A snapshot copy, so keys and item content read the same list during this
                        // pass.
                        val messages = aiMessages.toList()
                        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            item(content = ui.assistantHintCard)
                            // The key is the message's position found by identity in the snapshot,
                            // so equal texts still get distinct keys.
                            items(
                                messages.size,
                                key = AiSheetItemKey({ message -> messages.indexOfFirst { it === message } }, messages),
                                contentType = AiSheetItemContentType({ (it as LocalAiMessage).assistant }, messages),
                            ) { AiSheetItemContent(messages)(this, it) }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            TextButton(onClick = ::summarize, content = ui.summarizePageButtonContent)
                            // Clearing only empties the local list, so the next question is sent
                            // without the earlier chat.
                            TextButton(onClick = { aiMessages.clear() }, content = ui.clearChatButtonContent)
                        }
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            OutlinedTextField(aiInput.value, { aiInput.value = it }, Modifier.weight(1f), placeholder = { Text("Вопрос") }, singleLine = true)
                            SmallButton("Спросить", enabled = aiInput.value.isNotBlank()) {
                                // The question is trimmed before sending and the field is emptied
                                // after.
                                ask(aiInput.value.trim(), null)
                                aiInput.value = ""
                            }
                        }
                    }
                }
            }
        }
    }

    // Drawn after the Surface so it appears over the browser; dismissing it counts as a denial.
    val request = geo.value
    if (request != null) {
        AlertDialog(
            onDismissRequest = { answerGeo(false) },
            title = { Text("Доступ к местоположению") },
            text = { Text("Сайт ${request.origin} запрашивает ваше местоположение.") },
            confirmButton = { TextButton(onClick = { answerGeo(true) }, content = ui.allowLabel) },
            dismissButton = { TextButton(onClick = { answerGeo(false) }, content = ui.denyLabel) },
        )
    }
    // The confirmed clear empties both the in-memory history and the stored copy at once.
    if (confirmClear.value) {
        AlertDialog(
            onDismissRequest = { confirmClear.value = false },
            title = { Text("Очистить историю?") },
            confirmButton = {
                TextButton(onClick = {
                    visits.value = emptyList()
                    saveGksVisits(prefs, emptyList())
                    confirmClear.value = false
                }, content = ui.clearLabel)
            },
            dismissButton = { TextButton(onClick = { confirmClear.value = false }, content = ui.cancelLabel) },
        )
    }
}

@Composable
private fun GksPageIssueView(issue: GksPageIssue, retry: () -> Unit, home: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically)) {
        Text(issue.title, color = MainText, fontSize = 20.sp, fontWeight = FontWeight.Black)
        // A blank error description is left out, leaving the title, the URL and the buttons.
        if (issue.detail.isNotBlank()) Text(issue.detail, color = MutedText, fontSize = 13.sp)
        Text(issue.url, color = MutedText, fontSize = 11.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = retry, content = BrowserGksSlots.retryLabel)
            OutlinedButton(onClick = home, content = BrowserGksSlots.goHomeLabel)
        }
    }
}
