/*
 * Sends a cleaned QR string for authorization and reports the result through two Compose states,
 * starting the remote connection only on success.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun authorizeRemoteQr(
    onAuthorizeQr: suspend (String) -> JSONObject,
    clean: String,
    onConnectSpi4ka: () -> Unit,
    qrMessage: MutableState<String>,
    qrScanning: MutableState<Boolean>
) {
    // The returned JSONObject is not used, and a thrown exception's message is shown or replaced
    // by a fixed text.
    runCatching { onAuthorizeQr(clean) }
        .onSuccess {
            qrMessage.value = "Авторизация отправлена. Подключаю пульт…"
            qrScanning.value = false
            onConnectSpi4ka()
        }
        .onFailure { qrMessage.value = it.message ?: "Авторизация не прошла" }
}
