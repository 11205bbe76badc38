/*
 * Holds at most one http or https link from an incoming view intent in Compose state, so observers
 * recompose when publish sets it or consume clears it.
 */
package com.taldemex.cabinet

import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object BrowserGksExternalNavigation {
    var pendingUrl by mutableStateOf<String?>(null)
        private set

    fun publish(source: Intent?): Boolean {
        if (source?.action != Intent.ACTION_VIEW) return false
        val url = source.data ?: return false
        if (url.scheme !in setOf("http", "https")) return false
        val path = url.path.orEmpty()
        // OAuth callbacks are handled elsewhere and must not be opened in the browser
        if (path.startsWith("/app/def/oauth")) return false

        pendingUrl = url.toString()
        return true
    }

    /**
     * Clears only on an exact match, so consuming a stale link leaves a newer pending one in
     * place.
     */
    fun consume(url: String) {
        if (pendingUrl == url) pendingUrl = null
    }
}
