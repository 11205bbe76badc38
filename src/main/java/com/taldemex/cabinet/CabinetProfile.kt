package com.taldemex.cabinet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

private val ProfileTabs = listOf("Профиль", "Плеер", "Ссылки", "Защита", "Аккаунт")
internal val SocialPlatforms = listOf("telegram", "instagram", "youtube", "vk", "website")

internal fun accountVisualTier(me: JSONObject): AccountVisualTier =
    AccountVisualTier.entries.firstOrNull { it.name.equals(me.optString("cabinet_tier"), ignoreCase = true) } ?: AccountVisualTier.Standard

private fun JSONArray.strings(): List<String> = (0 until length()).map { optString(it) }

/**
 * Saves the TV player's category settings (hidden categories, their order, the category bar). Only
 * the latest of several quick saves reports back.
 */
fun savePlayerSettings(
    categoryTitles: List<String>,
    playerSettings: JSONObject,
    scope: CoroutineScope,
    hiddenCategories: MutableState<Set<String>>,
    showCategoryBar: MutableState<Boolean>,
    categoryOrder: MutableState<List<String>>,
    playerSettingsSaveSeq: MutableIntState,
    token: String,
    setLocalMessage: (String) -> Unit,
    reload: () -> Unit,
    playerSettingsSaving: MutableState<Boolean>,
    hiddenOverride: Set<String>? = null,
) {
    val order = categoryOrder.value.filter { it in categoryTitles } + categoryTitles.filter { it !in categoryOrder.value }
    val settings = JSONObject(playerSettings.toString())
        .put("hidden_categories", JSONArray((hiddenOverride ?: hiddenCategories.value).toList()))
        .put("category_order", JSONArray(order))
        .put("show_category_bar", showCategoryBar.value)
    val seq = playerSettingsSaveSeq.intValue + 1
    playerSettingsSaveSeq.intValue = seq
    playerSettingsSaving.value = true
    scope.launch {
        try {
            Spi4kaApi.playerSettings(token, settings)
            if (seq == playerSettingsSaveSeq.intValue) {
                setLocalMessage("Настройки плеера сохранены")
                reload()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (seq == playerSettingsSaveSeq.intValue) setLocalMessage(e.message ?: "Настройки плеера не сохранены")
        } finally {
            if (seq == playerSettingsSaveSeq.intValue) playerSettingsSaving.value = false
        }
    }
}

@Composable
internal fun CabinetProfile(token: String, me: JSONObject, onMessage: (String) -> Unit, reload: () -> Unit, logout: () -> Unit) {
    val meTab = remember { mutableStateOf(ProfileTabs.first()) }
    val tier = accountVisualTier(me)
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Box(Modifier.fillMaxWidth().padding(top = 14.dp).clip(RoundedCornerShape(18.dp)).background(CabinetCard)) {
                if (tier == AccountVisualTier.Elite) AndroidView(factory = { EliteLightningView(it) }, modifier = Modifier.matchParentSize())
                Column(Modifier.padding(14.dp)) {
                    Text(me.optString("display_name").ifBlank { me.optString("full_name") }, color = TextMain, fontSize = 20.sp, fontWeight = FontWeight.Black)
                    Text("${me.optString("client_code")} · ${tier.name}", color = TextSoft, fontSize = 12.sp)
                }
            }
        }
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(
                    ProfileTabs.size,
                    key = ProfileScreenItemKeys({ it }, ProfileTabs),
                    contentType = ProfileScreenItemContentTypes(ProfileScreenNullContentType, ProfileTabs),
                ) { index -> ProfileScreenChipItem(ProfileTabs, meTab).invoke(this, index) }
            }
        }
        when (meTab.value) {
            "Профиль" -> item { ProfileEditCard(token, me, tier, onMessage, reload) }
            "Плеер" -> profileCategories(token, me, onMessage, reload)
            "Ссылки" -> item { SocialLinksCard(token, me, onMessage, reload) }
            "Защита" -> item { MyGksAppSecuritySettingsCard(onMessage) }
            else -> item { AccountCard(token, me, onMessage, reload, logout) }
        }
    }
}

@Composable
private fun ProfileCard(content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(CabinetCard).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) { content() }
}

@Composable
private fun ProfileEditCard(token: String, me: JSONObject, tier: AccountVisualTier, onMessage: (String) -> Unit, reload: () -> Unit) {
    val scope = rememberCoroutineScope()
    val canUseVipStyle = tier == AccountVisualTier.Elite || tier == AccountVisualTier.Vip
    fun field(key: String) = mutableStateOf(me.optString(key).takeIf { !me.isNull(key) }.orEmpty())
    val displayName = remember(me) { field("display_name") }
    val fullName = remember(me) { field("full_name") }
    val phone = remember(me) { field("phone") }
    val email = remember(me) { field("email") }
    val displayColor = remember(me) { field("display_name_color") }
    val displayFont = remember(me) { field("display_name_font") }
    val companyName = remember(me) { field("company_name") }
    val companyColor = remember(me) { field("company_name_color") }
    val companyFont = remember(me) { field("company_name_font") }
    val companyProfileType = remember(me) { field("company_profile_type") }
    val representedCompany = remember(me) { field("represented_company_name") }
    val companyPosition = remember(me) { field("company_position") }
    val frameColor = remember(me) { field("profile_frame_color") }
    val frameStyle = remember(me) { field("profile_frame_style") }
    val showcaseColor = remember(me) { field("showcase_color") }
    val showcaseEffect = remember(me) { field("showcase_effect") }
    val showcaseStyleJson = remember(me) { field("showcase_style_json") }
    val showChildSafetyReport = remember { mutableStateOf(false) }
    val reportText = remember { mutableStateOf("") }
    ProfileCard {
        CabinetField(displayName, "Имя в профиле")
        CabinetField(fullName, "ФИО")
        CabinetField(phone, "Телефон")
        CabinetField(email, "E-mail")
        CabinetField(displayColor, "Цвет имени")
        CabinetField(frameColor, "Цвет рамки")
        CabinetField(frameStyle, "Стиль рамки")
        if (canUseVipStyle) {
            CabinetField(displayFont, "Шрифт имени")
            CabinetField(companyName, "Компания")
            CabinetField(companyColor, "Цвет компании")
            CabinetField(companyFont, "Шрифт компании")
            CabinetField(companyProfileType, "Тип профиля компании")
            CabinetField(representedCompany, "Представляемая компания")
            CabinetField(companyPosition, "Должность")
            CabinetField(showcaseColor, "Цвет витрины")
            CabinetField(showcaseEffect, "Эффект витрины")
            CabinetField(showcaseStyleJson, "Стиль витрины (JSON)")
        }
        CabinetButton("Сохранить профиль") {
            scope.launch {
                saveProfile(
                    onMessage, reload, token, canUseVipStyle, displayName, fullName, phone, email, displayColor, displayFont,
                    companyName, companyColor, companyFont, companyProfileType, representedCompany, companyPosition,
                    frameColor, frameStyle, showcaseColor, showcaseEffect, showcaseStyleJson,
                )
            }
        }
        SmallButton("Сообщить о безопасности ребёнка") { showChildSafetyReport.value = true }
    }
    if (showChildSafetyReport.value) {
        AlertDialog(
            onDismissRequest = { showChildSafetyReport.value = false },
            title = { Text("Безопасность ребёнка") },
            text = { CabinetField(reportText, "Что случилось") },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { profileChildSafetyReport(token, me, reportText.value.trim(), showChildSafetyReport, onMessage, reload) }
                }) { Text("Отправить") }
            },
            dismissButton = { TextButton(onClick = { showChildSafetyReport.value = false }) { Text("Отмена") } },
        )
    }
}

/** The TV player's categories: show or hide each, and its place in the bar. */
private fun LazyListScope.profileCategories(token: String, me: JSONObject, onMessage: (String) -> Unit, reload: () -> Unit) {
    item(key = "categories") {
        val scope = rememberCoroutineScope()
        val playerSettings = remember(me) { me.optJSONObject("player_settings") ?: JSONObject() }
        val categoryTitles = remember { mutableStateOf<List<String>>(emptyList()) }
        val categoryOrder = remember(me) { mutableStateOf(playerSettings.arr("category_order").strings()) }
        val hiddenCategories = remember(me) { mutableStateOf(playerSettings.arr("hidden_categories").strings().toSet()) }
        val showCategoryBar = remember(me) { mutableStateOf(playerSettings.optBoolean("show_category_bar", true)) }
        val positionPickerKey = remember { mutableStateOf<String?>(null) }
        val playerSettingsSaveSeq = remember { mutableIntStateOf(0) }
        val playerSettingsSaving = remember { mutableStateOf(false) }
        LaunchedEffect(token) {
            runCatching { Spi4kaApi.tvAccess(token) }
                .onSuccess { access -> categoryTitles.value = access.arr("categories").objects().map { it.optString("title") }.filter { it.isNotBlank() } }
                .onFailure { onMessage(it.message ?: "Категории не загрузились") }
        }
        val titles = categoryTitles.value
        val keys = categoryOrder.value.filter { it in titles } + titles.filter { it !in categoryOrder.value }
        val save = { savePlayerSettings(titles, playerSettings, scope, hiddenCategories, showCategoryBar, categoryOrder, playerSettingsSaveSeq, token, onMessage, reload, playerSettingsSaving) }
        ProfileCard {
            Text("Категории плеера", color = TextMain, fontSize = 17.sp, fontWeight = FontWeight.Black)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Панель категорий", color = TextSoft, modifier = Modifier.weight(1f))
                Switch(checked = showCategoryBar.value, onCheckedChange = { showCategoryBar.value = it; save() })
            }
            if (titles.isEmpty()) Text("Категорий пока нет.", color = TextSoft, fontSize = 12.sp)
            LazyColumn(Modifier.fillMaxWidth().height((58 * keys.size).coerceAtMost(420).dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                items(keys.size, key = ProfileScreenItemKeys({ it }, keys)) { index ->
                    ProfileCategoryItem(
                        keys, titles.associateWith { it }, categoryOrder, hiddenCategories, positionPickerKey, showCategoryBar,
                        titles, playerSettingsSaveSeq, playerSettings, scope, playerSettingsSaving, token, onMessage, reload,
                    ).invoke(this, index)
                }
            }
        }
        val picking = positionPickerKey.value
        if (picking != null) {
            AlertDialog(
                onDismissRequest = { positionPickerKey.value = null },
                title = { Text("Позиция: $picking") },
                text = {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        keys.indices.forEach { position ->
                            Chip("${position + 1}", keys.indexOf(picking) == position) {
                                categoryOrder.value = (keys - picking).toMutableList().apply { add(position, picking) }
                                positionPickerKey.value = null
                                save()
                            }
                        }
                    }
                },
                confirmButton = { TextButton(onClick = { positionPickerKey.value = null }) { Text("Закрыть") } },
            )
        }
    }
}

@Composable
private fun SocialLinksCard(token: String, me: JSONObject, onMessage: (String) -> Unit, reload: () -> Unit) {
    val scope = rememberCoroutineScope()
    val platform = remember { mutableStateOf(SocialPlatforms.first()) }
    val socialUrl = remember { mutableStateOf("") }
    val hiddenSocialPlatforms = remember(me) { mutableStateOf<Set<String>>(emptySet()) }
    val links = me.arr("social_links").objects().filter { it.optString("platform") !in hiddenSocialPlatforms.value }
    val linkPlatforms = links.map { it.optString("platform") }
    ProfileCard {
        Text("Соцсети", color = TextMain, fontSize = 17.sp, fontWeight = FontWeight.Black)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(
                SocialPlatforms.size,
                key = SocialLinksCardItemKey({ it }, SocialPlatforms),
                contentType = SocialLinksCardItemContentType(SocialLinksCardNullContentType, SocialPlatforms),
            ) { index -> SocialLinksCardItem(SocialPlatforms, platform)(this, index) }
        }
        CabinetField(socialUrl, "Ссылка")
        CabinetButton("Сохранить ссылку") {
            scope.launch { SocialLinkSaveTask(onMessage, reload, token, platform, socialUrl).save() }
        }
        LazyColumn(Modifier.fillMaxWidth().height((44 * linkPlatforms.size).dp)) {
            items(
                linkPlatforms.size,
                key = SocialLinksCardLinkItemKey({ it }, linkPlatforms),
                contentType = SocialLinksCardLinkContentType(SocialLinksCardLinkNullContentType, linkPlatforms),
            ) { index ->
                val link = links[index]
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${link.optString("platform")}: ${link.optString("url")}", color = TextSoft, fontSize = 12.sp, modifier = Modifier.weight(1f))
                    SmallButton("Удалить") {
                        val key = linkPlatforms[index]
                        hiddenSocialPlatforms.value = hiddenSocialPlatforms.value + key
                        scope.launch { SocialLinkDeleteTask(onMessage, reload, key, token, hiddenSocialPlatforms).delete() }
                    }
                }
            }
        }
    }
}

@Composable
private fun AccountCard(token: String, me: JSONObject, onMessage: (String) -> Unit, reload: () -> Unit, logout: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val oldPass = remember { mutableStateOf("") }
    val newPass = remember { mutableStateOf("") }
    val deleteOpen = remember { mutableStateOf(false) }
    ProfileCard {
        Text("Смена пароля", color = TextMain, fontSize = 17.sp, fontWeight = FontWeight.Black)
        CabinetField(oldPass, "Текущий пароль", password = true)
        CabinetField(newPass, "Новый пароль", password = true)
        CabinetButton("Сменить пароль") { scope.launch { runPasswordChange(onMessage, reload, token, oldPass, newPass) } }
        SmallButton("Отправить локальную копию на сервер") {
            scope.launch { runLocalBackup(onMessage, reload, context, me.optJSONObject("player_settings") ?: JSONObject(), token) }
        }
        SmallButton("Удалить профиль") { deleteOpen.value = true }
        SmallButton("Выйти", onClick = logout)
    }
    if (deleteOpen.value) DeleteProfileDialog(token, onMessage, logout) { deleteOpen.value = false }
}

@Composable
private fun DeleteProfileDialog(token: String, onMessage: (String) -> Unit, logout: () -> Unit, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val deletePassword = remember { mutableStateOf("") }
    val deleteConfirm = remember { mutableStateOf("") }
    val deleteCaptchaToken = remember { mutableStateOf("") }
    val deleteCaptchaQuestion = remember { mutableStateOf("") }
    val deleteCaptchaAnswer = remember { mutableStateOf("") }
    val deleteCaptchaLoading = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        loadDeleteCaptcha(this, deleteCaptchaLoading, token, onMessage, deleteCaptchaToken, deleteCaptchaQuestion, deleteCaptchaAnswer)
    }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Удалить профиль") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                CabinetField(deletePassword, "Пароль", password = true)
                CabinetField(deleteConfirm, "Введите УДАЛИТЬ")
                Text(if (deleteCaptchaLoading.value) "Загружаю проверку..." else "Проверка: ${deleteCaptchaQuestion.value}")
                CabinetField(deleteCaptchaAnswer, "Ответ")
            }
        },
        confirmButton = {
            TextButton(onClick = {
                scope.launch {
                    deleteProfileAndLogout(
                        token, onMessage, logout, deletePassword, deleteConfirm, deleteCaptchaToken, deleteCaptchaAnswer,
                        scope, deleteCaptchaLoading, deleteCaptchaQuestion,
                    )
                }
            }) { Text("Удалить навсегда", color = Red) }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Отмена") } },
    )
}
