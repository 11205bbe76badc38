/*
 * Starts social sign-in for a provider and opens the returned URL outside the app, with progress
 * reported through loading and message. authorization_url is preferred, and connect_url is used
 * when it is blank. If both are blank, the missing_config entries are joined into the error text.
 */
package com.taldemex.cabinet

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.Locale

internal suspend fun cabinetAppSocialLogin(
    provider: String,
    context: Context,
    loading: MutableState<Boolean>,
    message: MutableState<String?>
) {
    loading.value = true
    message.value = null
    try {
        val response = Spi4kaApi.socialAuthStart(provider)
        val authUrl = response.optString("authorization_url").ifBlank {
            response.optString("connect_url")
        }
        if (authUrl.isBlank()) {
            val missing = response.arr("missing_config").objects().joinToString(", ") { it.toString() }
            error("OAuth не настроен" + if (missing.isNotBlank()) ": $missing" else "")
        }
        openExternal(context, authUrl)
        message.value = "Открыт официальный вход ${provider.replaceFirstChar { it.uppercase(Locale.ROOT) }}"
    } catch (exc: Exception) {
        message.value = exc.message ?: "Не удалось открыть социальный вход"
    } finally {
        loading.value = false
    }
}
