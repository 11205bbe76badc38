package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

suspend fun runQrScan(
    onMessage: (String) -> Unit,
    reload: () -> Unit,
    token: String,
    qrCode: MutableState<String>
) = apiRun(onMessage, reload) {
    // Whatever sendPlayerQrAuth returns or throws goes to apiRun with these callbacks.
    sendPlayerQrAuth(token, qrCode)
}
