package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

/**
 * Passes onMessage and reload to apiRun together with the QR-link block.
 */
internal suspend fun WorkshopQrLinkApiRun(
    onMessage: (String) -> Unit,
    reload: () -> Unit,
    token: String,
    platformState: MutableState<String>,
    socialUrlState: MutableState<String>
) {
    apiRun(
        onMessage,
        reload,
        WorkshopQrLinkApiBlock(token, platformState, socialUrlState)
    )
}
