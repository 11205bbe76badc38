/*
 * Renders the client cabinet from state kept in private shared preferences: a saved token and a
 * cached profile JSON are restored at start, and a blank token means the user is signed out. While
 * the token is blank the sign-in or registration screen is shown, and it gets the same state
 * holders so it can sign the user in by writing the token. A non-blank token, or a bump of the
 * reload counter, restarts an effect that fetches the profile, replaces the payload and rewrites
 * the cache. The signed-in layout stacks the selected tab, a dismissible message strip and a
 * bottom tab bar, while a browser flag or a pending external URL takes over the whole surface.
 */
package com.taldemex.cabinet

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The client's cabinet: sign-in, then the tab bar over the cabinet API (Spi4kaApi). */
@Composable
fun CabinetApp() {
    val context = LocalContext.current
    // Keyed on context, so the preferences handle is fetched again only if the context object
    // changes.
    val prefs = remember(context) { context.getSharedPreferences(CabinetPrefs, Context.MODE_PRIVATE) }
    // A missing token becomes "" through orEmpty, and every check below treats a blank token as
    // signed out.
    val token = remember { mutableStateOf(prefs.getString("token", null).orEmpty()) }
    val tab = remember { mutableStateOf(Tab.Home) }
    val browser = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    // A corrupt cached string becomes null through runCatching instead of throwing during
    // composition, so the tabs can show the last known profile before the network answers.
    val payload = remember { mutableStateOf(prefs.getString("cache_payload_v1", null)?.let { runCatching { JSONObject(it) }.getOrNull() }) }
    // Unlike payload, these two start empty rather than from the cache, though logout still
    // removes their cache keys.
    val expenses = remember { mutableStateOf<JSONObject?>(null) }
    val serviceTypes = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // The support form an ad asked for; the Services tab opens it.
    val supportFormKey = remember { mutableStateOf("") }
    // Bumping this counter is the only way to rerun the profile fetch while the token stays the
    // same.
    val reloadTick = remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // Remembered so the tabs receive the same lambda instance on every recomposition.
    val reload: () -> Unit = remember { { reloadTick.intValue++ } }
    val onMessage: (String) -> Unit = remember { { message.value = it } }
    // Clears the stored token and all three caches, then resets the in-memory state; tab goes back
    // to Home so the next sign-in starts there, and the blank token switches the surface to the
    // sign-in screen.
    val logout: () -> Unit = remember {
        {
            prefs.edit().remove("token").remove("cache_payload_v1").remove("cache_expenses_v1").remove("cache_service_types_v1").apply()
            clearPlaybackState(context)
            payload.value = null
            expenses.value = null
            serviceTypes.value = emptyList()
            tab.value = Tab.Home
            token.value = ""
        }
    }

    // A context that is not an Activity skips the bar colouring; the effect's dispose result is
    // whatever CabinetSystemBarsDisposable returns.
    DisposableEffect(context) {
        (context as? Activity)?.window?.let {
            it.statusBarColor = CabinetBg.toArgb()
            it.navigationBarColor = CabinetBg.toArgb()
        }
        CabinetSystemBarsDisposable()
    }
    // A social sign-in comes back through the app link while the app is paused: its token is in
    // the prefs by the time the app resumes.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            val stored = prefs.getString("token", null).orEmpty()
            // Only a resume with a non-blank stored token that differs from the current one
            // changes the token; a blank stored value never signs the user out here, and a changed
            // token restarts the fetch effect below.
            if (event == Lifecycle.Event.ON_RESUME && stored.isNotBlank() && stored != token.value) token.value = stored
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // A change to either key cancels a running fetch and starts a new one; a blank token returns
    // before loading is set, so the spinner never shows while signed out.
    LaunchedEffect(token.value, reloadTick.intValue) {
        val current = token.value
        if (current.isBlank()) return@LaunchedEffect
        loading.value = true
        try {
            val me = Spi4kaApi.me(current)
            payload.value = me
            prefs.edit().putString("cache_payload_v1", me.toString()).apply()
        } catch (e: ApiAuthException) {
            unauthorizedNotice {
                logout()
                message.value = "Сессия истекла. Войдите снова"
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Other failures keep the previous payload and show the exception's message, or a
            // fixed text when that message is null.
            message.value = e.message ?: "Не удалось загрузить кабинет"
        } finally {
            // Runs on success, failure and cancellation alike, so the spinner cannot stay on.
            loading.value = false
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = CabinetBg) {
        // Checked before the token, so the browser covers the sign-in screen too; a pending
        // external URL opens it even when the flag is false.
        if (browser.value || BrowserGksExternalNavigation.pendingUrl != null) return@Surface BrowserGksExperience(browser)
        if (token.value.isBlank()) {
            // The sign-in screen gets the token and tab holders so it can write them itself.
            CabinetSignIn(prefs, context, message, payload, expenses, serviceTypes, token, tab)
            return@Surface
        }
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // Before the first payload arrives, tabs get an empty JSONObject instead of null.
                val me = payload.value ?: JSONObject()
                // One line per tab.
                when (tab.value) {
                    // Home's support-form callback stores the form key first and then switches to
                    // Services, which receives the same supportFormKey holder.
                    Tab.Home -> CabinetHome(token.value, me, loading.value, onMessage, reload, openSupportForm = { key ->
                        supportFormKey.value = key
                        tab.value = Tab.Services
                    })
                    Tab.Tv -> CabinetTv(token.value, onMessage, reload)
                    Tab.Remotes -> MyGksTvRemoteHub(token.value, onMessage)
                    Tab.Vpn -> CabinetVpn(token.value, me, onMessage, reload)
                    Tab.Def -> CabinetDef(token.value, onMessage)
                    Tab.Calc -> CabinetCalc(token.value, me, onMessage, reload)
                    Tab.Services -> CabinetServices(token.value, me, serviceTypes, supportFormKey, onMessage, reload)
                    Tab.Profile -> CabinetProfile(token.value, me, onMessage, reload, logout)
                }
            }
            // Shown only for a non-blank message; tapping the strip clears it.
            message.value?.takeIf { it.isNotBlank() }?.let {
                Text(
                    it,
                    modifier = Modifier.fillMaxWidth().background(CabinetCard).clickable { message.value = null }.padding(10.dp),
                    color = Gold,
                    fontSize = 12.sp,
                )
            }
            Row(Modifier.fillMaxWidth().background(CabinetCard).padding(vertical = 6.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                // One label per Tab entry, in declaration order; the selected one is drawn in
                // Gold.
                Tab.entries.forEach { item ->
                    Text(
                        item.short,
                        modifier = Modifier.clickable { tab.value = item }.padding(horizontal = 4.dp, vertical = 8.dp),
                        color = if (tab.value == item) Gold else TextSoft,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Black,
                    )
                }
                // WEB is not a Tab entry: it only sets the browser flag, which the first check in
                // the Surface then honours.
                Text("WEB", modifier = Modifier.clickable { browser.value = true }.padding(horizontal = 4.dp, vertical = 8.dp), color = TextSoft, fontSize = 11.sp, fontWeight = FontWeight.Black)
            }
        }
    }
}

/** A placeholder screen for a tab: says that its section is coming soon. */
@Composable
private fun CabinetTabWaiting(tab: Tab) {
    // Fills the tab area and centres a note built from the tab's label.
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Text("Раздел «${tab.label}» скоро появится", color = TextSoft, textAlign = TextAlign.Center)
    }
}

/**
 * The caller owns the text state; password mode overrides the keyboard argument with a password
 * keyboard and masks the input.
 */
@Composable
internal fun CabinetField(state: MutableState<String>, label: String, password: Boolean = false, keyboard: KeyboardType = KeyboardType.Text) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else keyboard),
    )
}

/**
 * A full-width gold button with black content; enabled = false greys it out and blocks clicks.
 */
@Composable
internal fun CabinetButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(containerColor = Gold, contentColor = androidx.compose.ui.graphics.Color.Black),
    ) { Text(text, fontWeight = FontWeight.Black) }
}

/** The store registration's local checks (runRegistration), made before the form goes out; the first failing one. */
internal fun cabinetRegistrationError(password: String, confirm: String, captchaToken: String, captchaAnswer: String): String? = when {
    // Checks run in order and the first failure wins: password "abc" with confirm "xyz" gets the
    // length message, never the mismatch one.
    password.length < 6 -> "Пароль должен быть не короче 6 символов"
    password != confirm -> "Пароли не совпадают"
    // The captcha is checked last, so a short password is reported even when no captcha is loaded
    // yet.
    captchaToken.isBlank() || captchaAnswer.isBlank() -> "Пройдите проверку"
    else -> null
}

/**
 * Keeps its own loading, mode and credential state, separate from the app's loading flag, and
 * shares message, payload, caches, token and tab with the app.
 */
@Composable
private fun CabinetSignIn(
    prefs: SharedPreferences,
    context: Context,
    message: MutableState<String?>,
    payload: MutableState<JSONObject?>,
    expenses: MutableState<JSONObject?>,
    serviceTypes: MutableState<List<JSONObject>>,
    token: MutableState<String>,
    tab: MutableState<Tab>,
) {
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(false) }
    // The two chips toggle this; leaving registration drops the form's remembered fields.
    val register = remember { mutableStateOf(false) }
    val login = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Личный кабинет", color = TextMain, fontSize = 26.sp, fontWeight = FontWeight.Black)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Chip("Вход", !register.value) { register.value = false }
            Chip("Регистрация", register.value) { register.value = true }
        }
        if (register.value) {
            CabinetRegisterForm(prefs, context, loading, message, payload, expenses, serviceTypes, token, tab)
        } else {
            CabinetField(login, "Логин, телефон или e-mail")
            CabinetField(password, "Пароль", password = true)
            CabinetButton("Войти", enabled = !loading.value) {
                scope.launch {
                    // The login is trimmed but the password is sent as typed.
                    cabinetLogin(login.value.trim(), password.value, prefs, context, loading, message, payload, expenses, serviceTypes, tab, token)
                }
            }
            Text("Или войти через", color = TextSoft, fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each provider name is capitalised for its button, so "vk" shows as "Vk"; unlike
                // cabinetLogin, the social call receives no token holder.
                listOf("google", "yandex", "vk").forEach { provider ->
                    SmallButton(provider.replaceFirstChar { it.uppercase() }, enabled = !loading.value) {
                        scope.launch { cabinetAppSocialLogin(provider, context, loading, message) }
                    }
                }
            }
        }
        if (loading.value) CircularProgressIndicator(color = Gold)
        message.value?.takeIf { it.isNotBlank() }?.let { Text(it, color = Gold, fontSize = 13.sp) }
    }
}

/**
 * Emits its fields straight into the caller's Column, so they take its 10.dp spacing and
 * scrolling.
 */
@Composable
private fun CabinetRegisterForm(
    prefs: SharedPreferences,
    context: Context,
    loading: MutableState<Boolean>,
    message: MutableState<String?>,
    payload: MutableState<JSONObject?>,
    expenses: MutableState<JSONObject?>,
    serviceTypes: MutableState<List<JSONObject>>,
    token: MutableState<String>,
    tab: MutableState<Tab>,
) {
    val scope = rememberCoroutineScope()
    val phone = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val firstName = remember { mutableStateOf("") }
    val lastName = remember { mutableStateOf("") }
    val regPassword = remember { mutableStateOf("") }
    val regConfirm = remember { mutableStateOf("") }
    val captchaLoading = remember { mutableStateOf(false) }
    val captchaToken = remember { mutableStateOf("") }
    val captchaQuestion = remember { mutableStateOf("") }
    val captchaAnswer = remember { mutableStateOf("") }
    val captchaMessage = remember { mutableStateOf("") }
    // Loads a captcha once each time the form enters composition; switching to the login chip and
    // back loads a new one.
    LaunchedEffect(Unit) { loadCaptchaOnStart(captchaLoading, captchaToken, captchaQuestion, captchaAnswer, captchaMessage) }

    CabinetField(phone, "Телефон", keyboard = KeyboardType.Phone)
    CabinetField(email, "E-mail", keyboard = KeyboardType.Email)
    CabinetField(firstName, "Имя")
    CabinetField(lastName, "Фамилия")
    CabinetField(regPassword, "Пароль", password = true)
    CabinetField(regConfirm, "Повторите пароль", password = true)
    Text(
        if (captchaLoading.value) "Загружаю проверку..." else "Проверка: ${captchaQuestion.value}",
        color = TextMain,
        fontSize = 13.sp,
    )
    CabinetField(captchaAnswer, "Ответ", keyboard = KeyboardType.Number)
    // Disabled while a captcha is loading, so two loads cannot overlap from this button.
    SmallButton("Другая проверка", enabled = !captchaLoading.value) {
        scope.launch { loginCaptchaLoad(captchaLoading, captchaToken, captchaQuestion, captchaAnswer, captchaMessage) }
    }
    if (captchaMessage.value.isNotBlank()) Text(captchaMessage.value, color = Red, fontSize = 12.sp)
    CabinetButton("Создать кабинет", enabled = !loading.value) {
        // Runs synchronously before any request; a local failure only sets the shared message and
        // nothing is sent.
        val localError = cabinetRegistrationError(regPassword.value, regConfirm.value, captchaToken.value, captchaAnswer.value)
        if (localError != null) {
            message.value = localError
            return@CabinetButton
        }
        // Phone, e-mail, names and the captcha answer are trimmed; both passwords are sent as
        // typed.
        scope.launch {
            cabinetAppRegister(
                phone.value.trim(), email.value.trim(), firstName.value.trim(), lastName.value.trim(),
                regPassword.value, regConfirm.value, captchaToken.value, captchaAnswer.value.trim(),
                prefs, context, loading, message, payload, expenses, serviceTypes, token, tab,
            )
            // A refused attempt has used its captcha up.
            if (token.value.isBlank()) loginCaptchaLoad(captchaLoading, captchaToken, captchaQuestion, captchaAnswer, captchaMessage)
        }
    }
}
