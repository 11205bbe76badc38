/*
 * Brings one WireGuard tunnel up or down, taking its config as text or downloading it from a URL.
 * Both start paths go through startFromConfig, which checks the text, may lower the Interface MTU
 * to fit the uplink network, parses it and sets a new tunnel UP through a lazily created shared
 * backend. Two volatile fields hold state: the backend, built once under a lock, and the active
 * tunnel, which a new start replaces and stop clears. Failures in prewarm, start, startConfig and
 * stop come back as false or a failed Result, not as exceptions.
 */
package com.taldemex.cabinet

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Spi4kaWireGuard {
    /** The device's WireGuard backend (GoBackend); a run without the native tunnel sets a stand-in here first. */
    @Volatile
    internal var backend: Backend? = null

    /**
     * Tunnel last set UP here, or null after a successful stop; isRunning reads only this field,
     * not the backend's real state.
     */
    @Volatile
    private var activeTunnel: NamedTunnel? = null

    /**
     * Forces backend creation on the IO dispatcher; false only if construction throws, true also
     * when the backend already existed.
     */
    suspend fun prewarm(context: Context): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            backend(context.applicationContext)
            true
        }.getOrElse { false }
    }

    suspend fun start(context: Context, configUrl: String, nameHint: String): Result<String> =
        withContext(Dispatchers.IO) {
            // Network errors and non-2xx responses from downloadConfig end up as a failed Result.
            runCatching { startFromConfig(context, downloadConfig(normalizeConfigUrl(configUrl)), nameHint) }
        }

    suspend fun startConfig(context: Context, configText: String, nameHint: String): Result<String> =
        withContext(Dispatchers.IO) {
            runCatching { startFromConfig(context, configText, nameHint) }
        }

    fun stop(context: Context): Boolean {
        // No active tunnel counts as success. The field is cleared only after setState succeeds,
        // so a failed stop leaves isRunning true.
        val current = activeTunnel ?: return true
        return runCatching {
            backend(context.applicationContext).setState(current, Tunnel.State.DOWN, null)
            activeTunnel = null
        }.isSuccess
    }

    fun isRunning(): Boolean = activeTunnel != null

    /**
     * Double-checked creation: the volatile read skips the lock once set, and the check inside
     * synchronized keeps two threads from each building a GoBackend.
     */
    private fun backend(context: Context): Backend =
        backend ?: synchronized(this) {
            backend ?: GoBackend(context.applicationContext).also { backend = it }
        }

    private fun startFromConfig(context: Context, configText: String, nameHint: String): String {
        // Only a substring check for both headers; real validation is left to Config.parse.
        if (!configText.contains("[Interface]") || !configText.contains("[Peer]")) {
            throw IllegalArgumentException("VPN config is not a WireGuard .conf")
        }

        val goBackend = backend(context.applicationContext)
        val config = Config.parse(configWithPathMtu(context.applicationContext, configText).byteInputStream())
        // Parsing already ran, so a malformed config throws while the old tunnel stays up. The old
        // tunnel is taken down with errors ignored, and the new one is recorded only after its UP
        // call returns.
        activeTunnel?.let { runCatching { goBackend.setState(it, Tunnel.State.DOWN, null) } }
        val tunnel = NamedTunnel(safeTunnelName(nameHint))
        goBackend.setState(tunnel, Tunnel.State.UP, config)
        activeTunnel = tunnel
        return tunnel.name
    }

    // Lowers the [Interface] MTU so the tunnel fits the underlying network's MTU minus WireGuard overhead.
    private fun configWithPathMtu(context: Context, configText: String): String {
        // Takes the link MTU of the first network with internet capability and no VPN transport,
        // active network first; any exception or missing value gives 0, leaving the config
        // unchanged.
        val uplinkMtu = runCatching {
            val manager = context.getSystemService(ConnectivityManager::class.java)!!
            sequenceOf(manager.activeNetwork)
                .plus(manager.allNetworks.asSequence())
                .filterNotNull()
                .distinct()
                .firstOrNull { network ->
                    val caps = manager.getNetworkCapabilities(network) ?: return@firstOrNull false
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                }
                ?.let(manager::getLinkProperties)
                ?.mtu
                ?: 0
        }.getOrDefault(0)

        if (uplinkMtu <= 0) return configText
        // Example: uplink 1400 gives 1320; 1500 gives 1420, the ceiling; 1280 gives 1200, the
        // floor.
        val safeMtu = (uplinkMtu - WIREGUARD_OUTER_OVERHEAD_BYTES)
            .coerceIn(MIN_TUNNEL_MTU, MAX_TUNNEL_MTU)
        val lines = configText.replace("\r\n", "\n").split("\n").toMutableList()
        val interfaceIndex = lines.indexOfFirst { it.trim().equals("[Interface]", ignoreCase = true) }
        if (interfaceIndex < 0) return configText

        // The section ends at the next line shaped like a [Header], or at end of text.
        val sectionEnd = ((interfaceIndex + 1) until lines.size).firstOrNull { index ->
            lines[index].trim().startsWith("[") && lines[index].trim().endsWith("]")
        } ?: lines.size
        val mtuIndex = ((interfaceIndex + 1) until sectionEnd).firstOrNull { index ->
            lines[index].substringBefore("=").trim().equals("MTU", ignoreCase = true)
        }
        val currentMtu = mtuIndex?.let { lines[it].substringAfter("=", "").trim().toIntOrNull() }
        // An existing MTU at or below the limit is kept; an unparseable value is overwritten.
        if (currentMtu != null && currentMtu <= safeMtu) return configText

        val mtuLine = "MTU = $safeMtu"
        if (mtuIndex != null) {
            lines[mtuIndex] = mtuLine
        } else {
            lines.add(minOf(interfaceIndex + 1, lines.size), mtuLine)
        }
        // Rewritten output uses LF endings and one trailing newline; the early returns keep the
        // original text.
        return lines.joinToString("\n").trimEnd() + "\n"
    }

    private fun downloadConfig(rawUrl: String): String {
        val connection = (URL(AppSettings.serverUrl(rawUrl)).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12_000
            readTimeout = 12_000
            requestMethod = "GET"
            setRequestProperty("Accept", "text/plain, application/octet-stream, */*")
        }
        return connection.use {
            val code = responseCode
            // The message is chosen by status code, with any non-blank error body appended in
            // parentheses.
            if (code !in 200..299) {
                val body = errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                val reason = body.takeIf { it.isNotBlank() }
                val message = when (code) {
                    403 -> "VPN конфиг заблокирован сервером: проверьте срок и лимит трафика"
                    404 -> "VPN конфиг не найден на сервере"
                    429 -> "VPN конфиг заблокирован старым публичным лимитом 429"
                    else -> "VPN config download failed: HTTP $responseCode"
                }
                throw IllegalStateException(reason?.let { "$message ($it)" } ?: message)
            }
            inputStream.bufferedReader().use { it.readText() }
        }
    }

    /**
     * Disconnects whether block returns or throws.
     */
    private inline fun <T : HttpURLConnection, R> T.use(block: T.() -> R): R =
        try {
            block()
        } finally {
            disconnect()
        }

    private fun normalizeConfigUrl(raw: String): String {
        val trimmed = raw.trim()
        // A leading slash is resolved against a fixed HTTPS host; other non-http text is only
        // trimmed.
        return when {
            trimmed.startsWith("http://") || trimmed.startsWith("https://") -> trimmed
            trimmed.startsWith("/") -> "https://vpn-cabinet.example$trimmed"
            else -> trimmed
        }
    }

    private fun safeTunnelName(raw: String): String {
        // Example: " my vpn! " becomes "my-vpn": disallowed characters turn into hyphens, edge
        // hyphens go, length is capped at 32, and an empty result falls back to a fixed name.
        val safe = raw.trim().replace(Regex("[^A-Za-z0-9_.-]"), "-").trim('-').take(32)
        return safe.ifBlank { "My-GKS-VPN" }
    }

    private const val MAX_TUNNEL_MTU = 1420
    private const val MIN_TUNNEL_MTU = 1200
    private const val WIREGUARD_OUTER_OVERHEAD_BYTES = 80

    /**
     * Backend state callbacks are ignored, so state is known here only through this object's own
     * setState calls.
     */
    private class NamedTunnel(private val tunnelName: String) : Tunnel {
        override fun getName(): String = tunnelName

        override fun onStateChange(newState: Tunnel.State) = Unit
    }
}
