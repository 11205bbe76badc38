/*
 * Sends the profile deletion request from the delete form's Compose state, then reports success
 * and logs out; on failure it reports the error and requests a new captcha.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

suspend fun deleteProfileAndLogout(
    token: String,
    onMessage: (String) -> Unit,
    onLogout: () -> Unit,
    deletePassword: MutableState<String>,
    deleteConfirm: MutableState<String>,
    deleteCaptchaToken: MutableState<String>,
    deleteCaptchaAnswer: MutableState<String>,
    scope: CoroutineScope,
    deleteCaptchaLoading: MutableState<Boolean>,
    deleteCaptchaQuestion: MutableState<String>,
) {
    try {
        Spi4kaApi.deleteProfile(
            token = token,
            password = deletePassword.value,
            confirmation = deleteConfirm.value,
            captchaToken = deleteCaptchaToken.value,
            captchaAnswer = deleteCaptchaAnswer.value
        )
        onMessage("Профиль удалён")
        // Logout runs only after the success message and only if deleteProfile returned without
        // throwing; an exception thrown by either callback is also caught below.
        onLogout()
    } catch (e: Exception) {
        // Falls back to the fixed text when the exception carries no message.
        onMessage(e.message ?: "Не удалось удалить профиль")
        // A failed attempt needs a fresh captcha
        loadDeleteCaptcha(scope, deleteCaptchaLoading, token, onMessage, deleteCaptchaToken, deleteCaptchaQuestion, deleteCaptchaAnswer)
    }
}
