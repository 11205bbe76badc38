/*
 * Opens client TLS sockets, presenting key material from RemoteCertificateStore and checking the
 * peer with the given TrustManager. open orders the attempts, openWithProfile builds a fresh
 * SSLContext and socket for each, and TlsProfile with compatibleCipherSuites pick protocols and
 * suites before the handshake. A socket is returned only after its handshake completes.
 */
package com.taldemex.cabinet

import java.net.InetSocketAddress
import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager

internal class RemoteSslFactory(
    private val certificateStore: RemoteCertificateStore
) {
    // Tries a TLS 1.2-only handshake first, then falls back to every supported TLS version. The TV's
    // certificate is checked by trust: pairing takes any one, since the code on the TV vouches for it.
    fun open(host: String, port: Int, trust: TrustManager = TrustAll): SSLSocket {
        val legacyTls = runCatching { openWithProfile(host, port, TlsProfile.Tls12, trust) }
        if (legacyTls.isSuccess) return legacyTls.getOrThrow()
        val defaultTls = runCatching { openWithProfile(host, port, TlsProfile.Default, trust) }
        // Both errors go into the message, and the fallback's error becomes the cause.
        if (defaultTls.isFailure) {
            throw GeneralSecurityException(
                "TLS handshake failed (${legacyTls.exceptionOrNull()?.readableMessage()}; " +
                    "fallback: ${defaultTls.exceptionOrNull()?.readableMessage()})",
                defaultTls.exceptionOrNull() ?: legacyTls.exceptionOrNull()
            )
        }
        return defaultTls.getOrThrow()
    }

    private fun openWithProfile(
        host: String,
        port: Int,
        profile: TlsProfile,
        trust: TrustManager
    ): SSLSocket {
        val context = SSLContext.getInstance("TLS").apply {
            init(
                arrayOf<KeyManager>(certificateStore.keyManager()),
                arrayOf(trust),
                SecureRandom()
            )
        }
        return (context.socketFactory.createSocket() as SSLSocket).apply {
            // The 9 s read timeout also bounds handshake reads, and connect gets 6 s. Protocols
            // and suites are set after connect but before the explicit handshake.
            soTimeout = 9_000
            connect(InetSocketAddress(host, port), 6_000)
            useClientMode = true
            enabledProtocols = profile.protocols(this)
            enabledCipherSuites = compatibleCipherSuites(this)
            try {
                startHandshake()
            } catch (error: Throwable) {
                // Closing here keeps a failed attempt from leaking its connection before the
                // fallback. A close error is dropped so the handshake error propagates.
                runCatching { close() }
                throw error
            }
        }
    }

    private fun compatibleCipherSuites(socket: SSLSocket): Array<String> {
        val suites = socket.supportedCipherSuites
            .filterNot { suite ->
                suite.contains("_NULL_", ignoreCase = true) ||
                    suite.contains("_anon_", ignoreCase = true) ||
                    suite.contains("_EXPORT_", ignoreCase = true)
            }
        // If filtering leaves nothing, the socket's defaults are kept rather than setting an empty
        // list.
        return suites.ifEmpty { socket.enabledCipherSuites.toList() }.toTypedArray()
    }

    private enum class TlsProfile {
        Tls12,
        Default;

        fun protocols(socket: SSLSocket): Array<String> = when (this) {
            // With supported [TLSv1.3, TLSv1.2, SSLv2Hello], Tls12 yields [TLSv1.2] and Default
            // yields [TLSv1.3, TLSv1.2]; without TLSv1.2 both give the same list.
            Tls12 -> socket.supportedProtocols
                .takeIf { "TLSv1.2" in it }
                ?.let { arrayOf("TLSv1.2") }
                ?: socket.supportedProtocols.filter { it.startsWith("TLS") }.toTypedArray()
            Default -> socket.supportedProtocols.filter { it.startsWith("TLS") }.toTypedArray()
        }
    }
}
