// Stand-in for an Android TV on the LAN (a device, not rebuilt): loopback TLS servers on a pairing
// port and a remote port that speak the pairing and Remote v2 messages as RealRemoteV2Client,
// PoloProto and RemoteProto send them, plus a UDP port that takes Wake-on-LAN packets. It shows its
// pairing code to the test (pairingCode) and records the keys, text and app links it receives.
package com.taldemex.cabinet.stubs

import com.taldemex.cabinet.CertificateSignature
import com.taldemex.cabinet.ProtoField
import com.taldemex.cabinet.ProtoWire
import com.taldemex.cabinet.SelfSignedCertificate
import com.taldemex.cabinet.TrustAll
import com.taldemex.cabinet.unsignedBytes
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import kotlin.concurrent.thread

/** [pairingPort] 0 takes a free port; the remote port is always a free one (the user types it). */
class StandInTv(pairingPort: Int = 0, val macAddress: String = "A4:5E:60:E8:1F:2B", awake: Boolean = true) : AutoCloseable {
    /** Key presses as (Android key code, direction). */
    val keys = CopyOnWriteArrayList<Pair<Int, Int>>()
    val texts = CopyOnWriteArrayList<String>()
    val links = CopyOnWriteArrayList<String>()
    /** The code the TV shows once a phone asked to pair; null before. */
    @Volatile var pairingCode: String? = null
        private set
    /** Asleep, the remote service drops every connection until a Wake-on-LAN packet for its MAC arrives. */
    @Volatile var awake: Boolean = awake
    val wakePackets = CopyOnWriteArrayList<ByteArray>()

    private val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048, SecureRandom()) }.generateKeyPair()
    private val certificate = SelfSignedCertificate.generate(keyPair, CertificateSignature.Sha256)
    private val pairedClients = CopyOnWriteArraySet<String>()
    private val random = SecureRandom()
    private val ssl = SSLContext.getInstance("TLS").apply {
        val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null)
            setKeyEntry("tv", keyPair.private, CharArray(0), arrayOf<Certificate>(certificate))
        }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, CharArray(0)) }
        init(keys.keyManagers, arrayOf<TrustManager>(TrustAll), SecureRandom())
    }
    private val pairingServer = serverSocket(pairingPort)
    private val remoteServer = serverSocket(0)
    private val wolSocket = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
    val pairingPort: Int get() = pairingServer.localPort
    val remotePort: Int get() = remoteServer.localPort
    /** Where Wake-on-LAN packets for this TV go (loopback). */
    val wakeAddress: InetSocketAddress get() = InetSocketAddress(InetAddress.getLoopbackAddress(), wolSocket.localPort)

    init {
        acceptLoop(pairingServer, ::servePairing)
        acceptLoop(remoteServer, ::serveRemote)
        thread(isDaemon = true, name = "stand-in-tv-wol") {
            val buffer = ByteArray(256)
            while (!wolSocket.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                runCatching { wolSocket.receive(packet) }.onFailure { return@thread }
                val data = packet.data.copyOf(packet.length)
                wakePackets += data
                val mac = macAddress.filter { it.isLetterOrDigit() }.chunked(2).map { it.toInt(16).toByte() }
                val magic = ByteArray(6) { 0xFF.toByte() }.toList() + (1..16).flatMap { mac }
                if (data.toList() == magic) this.awake = true
            }
        }
    }

    private fun serverSocket(port: Int): SSLServerSocket =
        (ssl.serverSocketFactory.createServerSocket(port, 8, InetAddress.getLoopbackAddress()) as SSLServerSocket).apply { needClientAuth = true }

    private fun acceptLoop(server: SSLServerSocket, serve: (SSLSocket) -> Unit) = thread(isDaemon = true, name = "stand-in-tv-accept") {
        while (!server.isClosed) {
            val socket = runCatching { server.accept() as SSLSocket }.getOrNull() ?: return@thread
            thread(isDaemon = true, name = "stand-in-tv-conn") { runCatching { socket.use(serve) } }
        }
    }

    private fun clientKey(socket: SSLSocket): RSAPublicKey {
        socket.startHandshake()
        return (socket.session.peerCertificates.first() as X509Certificate).publicKey as RSAPublicKey
    }

    /** Pairing: request -> ack (11), options (20) -> options (20), configuration (30) -> ack (31) and a code on screen, secret (40) -> ack (41). */
    private fun servePairing(socket: SSLSocket) {
        val client = clientKey(socket)
        val input = socket.inputStream
        val output = socket.outputStream
        var nonce = ByteArray(0)
        while (true) {
            val fields = ProtoWire.fields(ProtoWire.readFrame(input))
            when {
                fields.has(10) -> ProtoWire.writeFrame(output, polo(200, ProtoWire.message(11, ByteArray(0))))
                fields.has(20) -> ProtoWire.writeFrame(output, polo(200, ProtoWire.message(20, fields.first { it.number == 20 }.bytes)))
                fields.has(30) -> {
                    nonce = ByteArray(2).also(random::nextBytes)
                    val check = secret(client, nonce)[0]
                    pairingCode = "%02X".format(check) + nonce.joinToString("") { "%02X".format(it) }
                    ProtoWire.writeFrame(output, polo(200, ProtoWire.message(31, ByteArray(0))))
                }
                fields.has(40) -> {
                    val sent = ProtoWire.fields(fields.first { it.number == 40 }.bytes).firstOrNull { it.number == 1 }?.bytes
                    val expected = secret(client, nonce)
                    if (nonce.isNotEmpty() && sent != null && MessageDigest.isEqual(sent, expected)) {
                        pairedClients += client.modulus.toString(16)
                        ProtoWire.writeFrame(output, polo(200, ProtoWire.message(41, ProtoWire.bytes(1, expected))))
                    } else {
                        ProtoWire.writeFrame(output, polo(402, ByteArray(0)))
                    }
                    return
                }
            }
        }
    }

    /** Remote v2: configure (1), set active (2), started (40); then keys (10), text (21) and app links (90). Unpaired phones are dropped. */
    private fun serveRemote(socket: SSLSocket) {
        val client = clientKey(socket)
        if (!awake || client.modulus.toString(16) !in pairedClients) return
        val input = socket.inputStream
        val output = socket.outputStream
        ProtoWire.writeFrame(output, ProtoWire.message(1, ProtoWire.varint(1, 622)))
        ProtoWire.writeFrame(output, ProtoWire.message(2, ByteArray(0)))
        ProtoWire.writeFrame(output, ProtoWire.message(40, ProtoWire.varint(1, 1)))
        while (true) {
            for (field in ProtoWire.fields(ProtoWire.readFrame(input))) {
                val inner = ProtoWire.fields(field.bytes)
                when (field.number) {
                    10 -> keys += inner.int(1) to inner.int(2)
                    90 -> inner.firstOrNull { it.number == 1 }?.let { links += String(it.bytes) }
                    21 -> inner.firstOrNull { it.number == 3 }?.let { query ->
                        ProtoWire.fields(query.bytes).firstOrNull { it.number == 2 }?.let { edit ->
                            ProtoWire.fields(edit.bytes).firstOrNull { it.number == 3 }?.let { texts += String(it.bytes) }
                        }
                    }
                }
            }
        }
    }

    private fun secret(client: RSAPublicKey, nonce: ByteArray): ByteArray {
        val server = certificate.publicKey as RSAPublicKey
        return MessageDigest.getInstance("SHA-256").run {
            update(client.modulus.unsignedBytes())
            update(client.publicExponent.unsignedBytes())
            update(server.modulus.unsignedBytes())
            update(server.publicExponent.unsignedBytes())
            update(nonce)
            digest()
        }
    }

    private fun polo(status: Int, payload: ByteArray) = ProtoWire.message(ProtoWire.varint(1, 2), ProtoWire.varint(2, status), payload)

    private fun List<ProtoField>.has(number: Int) = any { it.number == number }

    private fun List<ProtoField>.int(number: Int) = firstOrNull { it.number == number }?.int ?: 0

    override fun close() {
        runCatching { pairingServer.close() }
        runCatching { remoteServer.close() }
        wolSocket.close()
    }
}
