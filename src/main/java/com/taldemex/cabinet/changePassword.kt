/*
 * Sends both passwords with the token; only if that call returns are both fields cleared and a
 * confirmation returned.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

suspend fun changePassword(
    token: String,
    oldPass: MutableState<String>,
    newPass: MutableState<String>
): String {
    Spi4kaApi.password(token, oldPass.value, newPass.value)
    oldPass.value = ""
    newPass.value = ""
    return "Пароль изменен"
}
