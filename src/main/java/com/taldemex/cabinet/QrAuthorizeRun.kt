/*
 * Suspend block that sends the cleaned QR code through onAuthorizeQr and reports the outcome
 * through the shared qrMessage and qrScanning states.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

private class QrAuthorizeRun(
    private val onAuthorizeQr: suspend (String) -> JSONObject,
    private val clean: String,
    private val onConnect: () -> Unit,
    private val qrMessage: MutableState<String>,
    private val qrScanning: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // runCatching catches any Throwable; cancellation is thrown on, every other error reaches
        // onFailure.
        val result = runCatching { onAuthorizeQr(clean) }
        result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
        // On success the message is set and scanning is switched off before onConnect runs, so
        // those states are already updated when it is called.
        result.onSuccess {
            qrMessage.value = "QR авторизация отправлена"
            qrScanning.value = false
            onConnect()
        }
        // On failure scanning stays on and only the message changes, falling back to fixed text
        // when the exception has no message.
        result.onFailure { qrMessage.value = it.message ?: "QR авторизация не прошла" }
    }
}
