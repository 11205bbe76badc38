/*
 * Holds an open TLS socket, its streams and both certificates while a pairing is in progress;
 * close() closes the socket and ignores any exception.
 */
package com.taldemex.cabinet

import java.io.InputStream
import java.io.OutputStream
import java.security.cert.X509Certificate
import javax.net.ssl.SSLSocket

internal class PendingPairing(
    val deviceId: String,
    val socket: SSLSocket,
    val input: InputStream,
    val output: OutputStream,
    val clientCertificate: X509Certificate,
    val serverCertificate: X509Certificate
) : AutoCloseable {
    override fun close() { runCatching { socket.close() } }
}
