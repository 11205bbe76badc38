package com.taldemex.cabinet

import android.content.Context
import android.os.Build
import androidx.compose.runtime.MutableState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The cabinet's own prefs: the session token, the app mode and the cabinet's local settings. */
internal const val CabinetPrefs = "gks_cabinet"

/** A 401/403 answer of the cabinet API: the session is over. */
class ApiAuthException(val code: Int, message: String) : Exception(message)

/** The `app=` the cabinet names when it starts a social sign-in, so that the server returns to this app. */
internal fun cabinetSocialAuthAppId(): String = "com.taldemex.cabinet"

/** A domain as the workshop sends it: no scheme, no "www.", no path, lower case. */
internal fun workshopNormalizeDomain(domain: String): String =
    domain.trim().lowercase(Locale.ROOT)
        .substringAfter("://")
        .removePrefix("www.")
        .substringBefore('/')
        .trimEnd('.')

internal fun workshopPriceProfileKey(profile: String): String = profile.trim().lowercase(Locale.ROOT)

internal fun workshopCurrencyKey(currency: String): String = currency.trim().uppercase(Locale.ROOT)

/** The session token of a login or registration answer ("" when there is none). */
fun authTokenFrom(result: JSONObject): String =
    listOf("access_token", "token").firstNotNullOfOrNull { key -> result.optString(key).takeIf { it.isNotBlank() } }.orEmpty()

/** Brands of the phone store that also carry the cabinet sign-in. */
internal fun isMobicombBrand(): Boolean = AppSettings.brand.startsWith("mobicomb")

/** Hands the cabinet token to the phone store's prefs. */
internal fun mobicombSyncAuthToken(context: Context, token: String) {
    context.getSharedPreferences("mobicomb_update", Context.MODE_PRIVATE).edit().putString("cabinet_token", token).apply()
}

/** Forgets what the last account was playing. */
internal fun clearPlaybackState(context: Context) {
    IptvPlayback.stop(context)
}

/** A wish shared into the app that waits for the Profile tab. */
internal object ShoppingWishShare {
    fun hasPending(context: Context): Boolean =
        !context.getSharedPreferences(CabinetPrefs, Context.MODE_PRIVATE).getString("pending_wish_share", null).isNullOrBlank()
}

/** Loads a registration captcha into the form. */
suspend fun loadCaptcha(
    captchaLoading: MutableState<Boolean>,
    captchaToken: MutableState<String>,
    captchaQuestion: MutableState<String>,
    captchaAnswer: MutableState<String>,
    message: MutableState<String>,
) {
    captchaLoading.value = true
    try {
        val captcha = Spi4kaApi.registrationCaptcha()
        captchaToken.value = captcha.optString("captcha_token")
        captchaQuestion.value = captcha.optString("question")
        captchaAnswer.value = ""
    } catch (e: Exception) {
        message.value = e.message ?: "Не удалось загрузить капчу"
    } finally {
        captchaLoading.value = false
    }
}

/** Loads a fresh captcha for deleting the profile. */
fun loadDeleteCaptcha(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    token: String,
    onMessage: (String) -> Unit,
    captchaToken: MutableState<String>,
    question: MutableState<String>,
    answer: MutableState<String>,
) {
    scope.launch {
        loading.value = true
        try {
            val captcha = Spi4kaApi.profileDeleteCaptcha(token)
            captchaToken.value = captcha.optString("captcha_token")
            question.value = captcha.optString("question")
            answer.value = ""
        } catch (e: Exception) {
            onMessage(e.message ?: "Не удалось загрузить капчу")
        } finally {
            loading.value = false
        }
    }
}

/**
 * The device's own cabinet data (local settings; no session token or server caches) for the server
 * copy. [playerSettings] already lives on the server, so nothing of it is repeated here.
 */
fun buildMyGksLocalBackup(context: Context, playerSettings: JSONObject): JSONObject {
    val prefs = JSONObject()
    context.getSharedPreferences(CabinetPrefs, Context.MODE_PRIVATE).all.toSortedMap().forEach { (key, value) ->
        if (key != "token" && !key.startsWith("cache_")) prefs.put(key, if (value is Set<*>) value.joinToString(",") else value)
    }
    val stamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }
    return JSONObject()
        .put("created_at", stamp.format(Date()))
        .put("device", Build.MODEL.orEmpty())
        .put("prefs", prefs)
}
