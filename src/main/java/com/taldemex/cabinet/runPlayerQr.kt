/*
 * Passes playerQrConnect to apiRun with the caller's message and reload callbacks.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

suspend fun runPlayerQr(
    onMessage: (String) -> Unit,
    reload: () -> Unit,
    token: String,
    scannedCode: String,
    qrCode: MutableState<String>
) = apiRun(onMessage, reload) {
    playerQrConnect(token, scannedCode, qrCode)
}
