/*
 * Saves the platform and URL read from shared state at call time, and passes onMessage, reload and
 * the block's final string to apiRun.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

internal class SocialLinkSaveTask(
    private val onMessage: (String) -> Unit,
    private val reload: () -> Unit,
    private val token: String,
    private val platform: MutableState<String>,
    private val socialUrl: MutableState<String>
) {
    suspend fun save() {
        apiRun(onMessage, reload) {
                Spi4kaApi.saveSocialLink(
                token,
                platform.value,
                socialUrl.value
                )
                // The URL field is cleared only after saveSocialLink returns, so a thrown error
                // keeps the typed URL.
                socialUrl.value = ""
                "Social link saved"
        }
    }
}
