/*
 * Sends the scanned code with the token; only if that call returns is the QR state cleared and a
 * confirmation returned.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

suspend fun playerQrConnect(
    token: String,
    scannedCode: String,
    qrCode: MutableState<String>
): String {
    Spi4kaApi.playerQr(token, scannedCode)
    qrCode.value = ""
    return "ТВ плеер подключен к кабинету"
}
