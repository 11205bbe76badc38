/*
 * Registers an account from Compose form state: it validates the password and captcha fields
 * locally, calls the register endpoint, and gets a token from that reply or from a follow-up
 * login. It then loads a profile and passes the token, name and phone to onAuthSuccess, reporting
 * progress and errors only through loading and message.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun runRegistration(
    onAuthSuccess: (String, String, String) -> Unit,
    regPassword: MutableState<String>,
    regConfirm: MutableState<String>,
    captchaToken: MutableState<String>,
    captchaAnswer: MutableState<String>,
    message: MutableState<String?>,
    loading: MutableState<Boolean>,
    phone: MutableState<String>,
    email: MutableState<String>,
    firstName: MutableState<String>,
    lastName: MutableState<String>
) {
    // The checks run in order and the first failure wins, so a 5-character password reports the
    // length error even if the confirmation also differs.
    val validationError = when {
        regPassword.value.length < 6 -> "Пароль должен быть не короче 6 символов"
        regPassword.value != regConfirm.value -> "Пароли не совпадают"
        captchaToken.value.isBlank() || captchaAnswer.value.isBlank() -> "Пройдите проверку"
        else -> null
    }
    if (validationError != null) { message.value = validationError; return }

    // Loading is set only after validation passes, and the finally block clears it on every exit.
    loading.value = true
    message.value = null
    try {
        var response: JSONObject = RuStoreAuthApi.register(phone.value, email.value, firstName.value, lastName.value, regPassword.value, regConfirm.value, captchaToken.value, captchaAnswer.value)

        var token = ruAuthTokenFrom(response)
        if (token.isBlank()) {
            // No token from registration: sign in by phone, falling back to email
            response = runCatching { RuStoreAuthApi.login(phone.value, regPassword.value) }.getOrElse {
                RuStoreAuthApi.login(email.value, regPassword.value)
            }
            token = ruAuthTokenFrom(response)
        }
        if (token.isBlank()) throw IllegalStateException("Токен не получен")

        // If the profile request throws, the register or login reply is parsed as the profile
        // instead.
        val me = runCatching { RuStoreAuthApi.me(token) }.getOrElse { response }

        val profile = ruProfileFrom(me, phone.value)
        // Trimming stops a blank last name from leaving a trailing space.
        val fullName = profile.first.ifBlank { "${firstName.value} ${lastName.value}".trim() }
        val phoneForSync = profile.second.ifBlank { phone.value }

        onAuthSuccess(token, fullName, phoneForSync)
        message.value = "Регистрация открыта"
    } catch (e: Exception) {
        message.value = e.message ?: "Не удалось зарегистрироваться"
    } finally {
        loading.value = false
    }
}
