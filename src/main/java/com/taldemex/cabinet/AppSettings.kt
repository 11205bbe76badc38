package com.taldemex.cabinet

/**
 * The app's run settings, read here and nowhere else (Java system properties, so that a run
 * or a test can set them before MainActivity starts):
 * - "cabinet.brand": which root App() shows; unset, this build's brand "adminhub".
 * - "cabinet.server": a base URL such as http://127.0.0.1:8080 that every https://HOST.example
 *   URL of the code is sent to, as BASE/HOST.example/PATH; unset, the code's URL stays.
 * - "cabinet.defPin": the DEF tab's PIN until the user sets one of their own; unset, "2321".
 */
internal object AppSettings {
    val brand: String
        get() = System.getProperty("cabinet.brand")?.takeIf { it.isNotBlank() } ?: "adminhub"

    val defPin: String
        get() = System.getProperty("cabinet.defPin")?.takeIf { it.isNotBlank() } ?: "2321"

    fun serverUrl(url: String): String {
        val base = System.getProperty("cabinet.server")?.takeIf { it.isNotBlank() } ?: return url
        val match = Regex("^https?://([A-Za-z0-9.-]+\\.example)(?=[/?]|$)").find(url) ?: return url
        return base.trimEnd('/') + "/" + match.groupValues[1] + url.substring(match.range.last + 1)
    }
}
