/*
 * Submits the normalized TV QR code for the token and returns a status text; the field is cleared
 * only if the call doesn't throw.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

suspend fun sendPlayerQrAuth(
    token: String,
    qrCode: MutableState<String>
): String {
    Spi4kaApi.playerQr(token, normalizeTvQrCode(qrCode.value))
    qrCode.value = ""
    return "ТВ авторизация отправлена"
}
