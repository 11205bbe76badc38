/*
 * Renders the store's account area: a pill-style tab row switches between the account view and the
 * administrator app, and the account view shows the login or registration forms or the signed-in
 * profile, depending on whether the shared authToken state holds a value. A successful sign-in
 * writes token, display name and login to the store preferences and then sets authToken, which
 * recomposes the section into the profile. Logout removes the same three keys and clears the
 * token. Loading and message states are created once here and passed down, so each form disables
 * its submit button during a request and reports results in the one message line under the forms.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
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
import com.taldemex.cabinet.RuMobileStoreSlots as Slots

// The store account: NOVAFON login and registration, profile with privacy and account deletion,
// and the administrator mode (the RU Mobile admin).

@Composable
internal fun StoreTab(selected: Boolean, onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    // The clip comes before the background so the fill follows the pill shape. Clickable is placed
    // after the border and before the inner padding, so the whole pill, padding included, reacts
    // to taps.
    Row(Modifier.padding(end = 6.dp).clip(RoundedCornerShape(50)).background(if (selected) CodePrimary else storeSoftSurface)
        .border(1.dp, storeSoftBorder, RoundedCornerShape(50)).clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The selection decides the text colour of whatever Text the slot content holds, so the
        // slot labels turn white or storeText without knowing whether their tab is selected.
        androidx.compose.material3.ProvideTextStyle(androidx.compose.ui.text.TextStyle(color = if (selected) Color.White else storeText)) { content() }
    }
}

@Composable
internal fun StoreAccountSection(authToken: MutableState<String?>) {
    val context = LocalContext.current
    val prefs = remember { ruMobileStorePrefs(context) }
    val adminMode = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    // Preferences are written before authToken changes. StoreProfile's first effect skips the
    // profile fetch when display_name is already stored, and apply() updates the in-memory
    // preferences at once, so the profile it composes next finds the saved name.
    val onAuthSuccess: (String, String, String) -> Unit = { token, displayName, login ->
        prefs.edit().putString("token", token).putString("display_name", displayName).putString("login", login).apply()
        authToken.value = token
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 14.dp)) {
        Row(Modifier.padding(vertical = 8.dp)) {
            StoreTab(!adminMode.value, { adminMode.value = false }, Slots.accountTabLabel)
            StoreTab(adminMode.value, { adminMode.value = true }, Slots.adminTabLabel)
        }
        // In admin mode the early return skips the whole account column, so the login,
        // registration and profile content leaves composition until the account tab is chosen
        // again.
        if (adminMode.value) {
            RuMobileAdminApp()
            return@Column
        }
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
            val token = authToken.value
            // The only test is whether the token is null: any non-null token, even one the server
            // would reject, shows the profile.
            if (token == null) StoreLogin(onAuthSuccess, loading, message)
            else StoreProfile(token, loading, message) {
                // The logout lambda clears exactly the keys onAuthSuccess writes, so the next
                // token without a saved profile makes StoreProfile fetch one from the server.
                prefs.edit().remove("token").remove("display_name").remove("login").apply()
                authToken.value = null
            }
            // The message belongs to this section rather than to a form, so it stays visible
            // across recompositions until a form action clears or replaces it.
            message.value?.let { Text(it, color = storeText, fontSize = 12.sp, modifier = Modifier.padding(vertical = 6.dp)) }
        }
    }
}

@Composable
private fun StoreLogin(onAuthSuccess: (String, String, String) -> Unit, loading: MutableState<Boolean>, message: MutableState<String?>) {
    val scope = rememberCoroutineScope()
    // The fields below the early return are remembered only while the registration form is shown.
    // Going back to login forgets them, so reopening registration starts with empty fields and a
    // new captcha.
    val register = remember { mutableStateOf(false) }
    val login = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    if (!register.value) {
        StoreField(login, Slots.loginFieldLabel)
        StoreField(password, Slots.loginPasswordLabel, password = true)
        Row(Modifier.padding(top = 8.dp)) {
            // The login and password states themselves are passed, so the launched call works with
            // what the fields hold at click time. The button stays disabled while a request marks
            // loading.
            Button(enabled = !loading.value, onClick = { scope.launch { runMyGksLogin(onAuthSuccess, loading, message, login, password) } }) { Text("Войти", fontWeight = FontWeight.Black) }
            Spacer(Modifier.width(8.dp))
            // The message is cleared so an error from one form does not show under the other.
            OutlinedButton(onClick = { register.value = true; message.value = null }, content = Slots.registerLabel)
        }
        return
    }
    val phone = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val firstName = remember { mutableStateOf("") }
    val lastName = remember { mutableStateOf("") }
    val regPassword = remember { mutableStateOf("") }
    val regConfirm = remember { mutableStateOf("") }
    val captchaToken = remember { mutableStateOf("") }
    val captchaQuestion = remember { mutableStateOf("") }
    val captchaAnswer = remember { mutableStateOf("") }
    // On success the token and question are both replaced and the old answer is cleared, so an
    // answer is never sent with a different captcha's token. A failure only sets the message and
    // keeps the previous captcha. Unlike loadDeleteCaptcha, this loader leaves the loading flag
    // alone.
    val reloadCaptcha: () -> Unit = {
        scope.launch {
            runCatching { RuStoreAuthApi.captcha() }.onSuccess {
                captchaToken.value = it.optString("captcha_token")
                captchaQuestion.value = it.optString("question")
                captchaAnswer.value = ""
            }.onFailure { message.value = it.message ?: "Не удалось загрузить проверку" }
        }
    }
    // The Unit key makes this run once each time the registration branch enters composition.
    LaunchedEffect(Unit) { reloadCaptcha() }
    StoreField(phone, Slots.registerPhoneLabel)
    StoreField(email, Slots.registerEmailLabel)
    StoreField(firstName, Slots.registerFirstNameLabel)
    StoreField(lastName, Slots.registerLastNameLabel)
    StoreField(regPassword, Slots.registerPasswordLabel, password = true)
    StoreField(regConfirm, Slots.registerPasswordRepeatLabel, password = true)
    Text(captchaQuestion.value, color = storeText, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
    StoreField(captchaAnswer, Slots.captchaAnswerLabel)
    Row(Modifier.padding(top = 8.dp)) {
        Button(enabled = !loading.value, onClick = {
            scope.launch {
                runRegistration(onAuthSuccess, regPassword, regConfirm, captchaToken, captchaAnswer, message, loading, phone, email, firstName, lastName)
                // A used captcha is spent: a failed attempt needs a new one.
                if (message.value != "Регистрация открыта") reloadCaptcha()
            }
        }) { Text("Создать", fontWeight = FontWeight.Black) }
        Spacer(Modifier.width(6.dp))
        OutlinedButton(onClick = reloadCaptcha, content = Slots.captchaRefreshLabel)
        Spacer(Modifier.width(6.dp))
        // The message is cleared on the way back, as in the opposite switch.
        OutlinedButton(onClick = { register.value = false; message.value = null }, content = Slots.backToLoginLabel)
    }
}

@Composable
private fun StoreProfile(token: String, loading: MutableState<Boolean>, message: MutableState<String?>, onLogout: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = remember { ruMobileStorePrefs(context) }
    val deleteTab = remember { mutableStateOf(false) }
    // This counter stands in for the preferences, which Compose does not observe: bumping it after
    // the fetched profile is saved forces this composable to redraw with the new name.
    val profileShown = remember { mutableStateOf(0) }
    // A token without a saved profile (a social sign-in return) reads the profile from the server.
    LaunchedEffect(token) {
        // The effect is keyed on the token, so a new token runs the check again. A stored display
        // name means the profile is already known and no request is made.
        if (prefs.getString("display_name", null) != null) return@LaunchedEffect
        runCatching { RuStoreAuthApi.me(token) }.onSuccess {
            // With an empty fallback, a profile with neither login nor phone leaves the login line
            // below blank.
            val (name, login) = ruProfileFrom(it, "")
            prefs.edit().putString("display_name", name).putString("login", login).apply()
            profileShown.value++
        }
    }
    // Reading the counter subscribes this composable to it. Without the read, the increment in the
    // effect would not trigger a recomposition.
    profileShown.value
    // A missing or blank stored name shows the default account label instead of an empty line.
    Text(prefs.getString("display_name", null).orEmpty().ifBlank { "Аккаунт NOVAFON" }, color = storeText, fontSize = 18.sp, fontWeight = FontWeight.Black)
    Text(prefs.getString("login", null).orEmpty(), color = storeMuted, fontSize = 12.sp)
    OutlinedButton(onClick = { message.value = null; onLogout() }, content = Slots.logoutLabel, modifier = Modifier.padding(vertical = 6.dp))
    Row(Modifier.padding(vertical = 8.dp)) {
        StoreTab(!deleteTab.value, { deleteTab.value = false }, Slots.privacyTabLabel)
        StoreTab(deleteTab.value, { deleteTab.value = true }, Slots.accountDeletionTabLabel)
    }
    // The privacy tab returns early, so the deletion fields and captcha below are remembered only
    // while the deletion tab is shown. Leaving the tab forgets a typed password and answer.
    if (!deleteTab.value) {
        Text("Мы храним только данные аккаунта и заявок. Политика описывает, какие данные собираются и как их удалить.", color = storeMuted, fontSize = 12.sp)
        Row(Modifier.padding(top = 6.dp)) {
            // runCatching keeps any exception thrown by openExternal from escaping the click
            // handler.
            OutlinedButton(onClick = { runCatching { openExternal(context, "https://ru-mobile.example/privacy") } }, content = Slots.openPolicyLabel)
            Spacer(Modifier.width(6.dp))
            OutlinedButton(onClick = { deleteTab.value = true }, content = Slots.dataDeletionLabel)
        }
        return
    }
    val password = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val captchaToken = remember { mutableStateOf("") }
    val captchaQuestion = remember { mutableStateOf("") }
    val captchaAnswer = remember { mutableStateOf("") }
    // The refresh button and the effect below call the same loader. It raises the loading flag, so
    // the delete button is disabled while a captcha is being fetched.
    val reloadCaptcha: () -> Unit = { scope.launch { loadDeleteCaptcha(token, message, loading, captchaToken, captchaQuestion, captchaAnswer) } }
    // This fetches a captcha as soon as the deletion tab appears, and again if the token changes
    // while it is open.
    LaunchedEffect(token) { loadDeleteCaptcha(token, message, loading, captchaToken, captchaQuestion, captchaAnswer) }
    StoreField(password, Slots.deletionPasswordLabel, password = true)
    StoreField(confirm, Slots.deletionConfirmLabel)
    Text(captchaQuestion.value, color = storeText, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
    StoreField(captchaAnswer, Slots.captchaAnswerLabel)
    Row(Modifier.padding(top = 6.dp)) {
        // The delete request gets onLogout and all captcha states, along with the shared loading
        // and message states.
        Button(enabled = !loading.value, onClick = {
            scope.launch { deleteAccountRequest(token, onLogout, loading, message, password, confirm, captchaToken, captchaAnswer, captchaQuestion) }
        }) { Text("Удалить аккаунт", fontWeight = FontWeight.Black) }
        Spacer(Modifier.width(6.dp))
        OutlinedButton(onClick = reloadCaptcha, content = Slots.deletionRefreshLabel)
    }
    Row(Modifier.padding(top = 6.dp)) {
        OutlinedButton(onClick = { runCatching { openExternal(context, "https://ru-mobile.example/account-deletion") } }, content = Slots.deletionPageLabel)
        Spacer(Modifier.width(6.dp))
        // Uri.encode percent-encodes the subject so its spaces and Cyrillic letters survive inside
        // the mailto URI.
        OutlinedButton(onClick = { runCatching { openExternal(context, "mailto:privacy@ru-mobile.example?subject=" + android.net.Uri.encode("Удаление аккаунта")) } }, content = Slots.deletionEmailLabel)
    }
}
