/*
 * Sends an account-deletion request from the password, confirmation and captcha values held in
 * Compose state. It shows progress in loading and the outcome in message, and a failure with a
 * captcha token set also fetches a new captcha.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

suspend fun deleteAccountRequest(
    authToken: String,
    onAccountDeleted: () -> Unit,
    loading: MutableState<Boolean>,
    message: MutableState<String?>,
    deletePassword: MutableState<String>,
    deleteConfirm: MutableState<String>,
    deleteCaptchaToken: MutableState<String>,
    deleteCaptchaAnswer: MutableState<String>,
    deleteCaptchaQuestion: MutableState<String>
) {
    loading.value = true
    // Cleared first so text from an earlier attempt does not linger.
    message.value = null
    try {
        try {
            RuStoreAuthApi.deleteProfile(
                authToken,
                deletePassword.value,
                deleteConfirm.value,
                deleteCaptchaToken.value,
                deleteCaptchaAnswer.value
            )
            message.value = "Запрос выполнен. Аккаунт удален."
            onAccountDeleted()
        } catch (error: Exception) {
            message.value = error.message ?: "Не удалось отправить запрос."
            // A used captcha is invalid after a failed attempt, so fetch a fresh one
            if (deleteCaptchaToken.value.isNotBlank()) {
                loadDeleteCaptcha(authToken, message, loading, deleteCaptchaToken, deleteCaptchaQuestion, deleteCaptchaAnswer)
            }
        }
    } finally {
        // Runs after either branch, including the captcha reload, so loading always ends false.
        loading.value = false
    }
}
