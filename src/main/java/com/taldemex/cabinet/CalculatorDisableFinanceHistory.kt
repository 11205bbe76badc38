/*
 * Clears the password and closes the form only after disableFinanceConsent returns; if that call
 * throws, both stay unchanged and the exception reaches the caller.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

internal suspend fun calculatorDisableFinanceHistory(
    token: String,
    disablePassword: MutableState<String>,
    disableFinanceOpen: MutableState<Boolean>
): String {
    Spi4kaApi.disableFinanceConsent(token, disablePassword.value)
    disablePassword.value = ""
    disableFinanceOpen.value = false
    return "Финансовая история удалена"
}
