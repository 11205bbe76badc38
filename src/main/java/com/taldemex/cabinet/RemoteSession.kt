/*
 * Wraps one TLS socket to the TV and keeps its Remote v2 state: the negotiated features, the IME
 * counters and whether the TV reports being started. handshake reads frames and lets handle answer
 * configure, set-active and ping requests until the start state arrives. Until then, started stays
 * null and the counters stay 0. Afterwards, callers send prebuilt RemoteProto messages and call
 * drainQuietly to process pending frames, such as pings and counter updates, with only a short
 * wait.
 */
package com.taldemex.cabinet

import javax.net.ssl.SSLSocket

internal class RemoteSession(private val socket: SSLSocket) : AutoCloseable {
    private val input = socket.inputStream
    private val output = socket.outputStream
    /**
     * Stays at the fallback until the TV sends field 1, so a field 2 that arrives first is
     * answered with 615.
     */
    private var activeFeatures = RemoteProto.FallbackActiveFeatures
    var imeCounter = 0
        private set
    var imeFieldCounter = 0
        private set
    /**
     * Null until a field 40 is handled; then true if its field 1 is nonzero, false if it is zero
     * or missing.
     */
    var started: Boolean? = null
        private set

    fun handshake() {
        // At most 12 frames are read, and a read failure propagates out of handshake, unlike in
        // drainQuietly.
        repeat(12) {
            if (handle(ProtoWire.readFrame(input))) return
        }
        error("TV не завершил Remote v2 handshake")
    }

    fun send(message: ByteArray) {
        ProtoWire.writeFrame(output, message)
    }

    fun drainQuietly(maxReads: Int = 1, timeoutMs: Int = 45) {
        val previousTimeout = socket.soTimeout
        // The clamped 15..250 ms timeout keeps a read with nothing pending from blocking long; the
        // resulting timeout exception is swallowed below.
        socket.soTimeout = timeoutMs.coerceIn(15, 250)
        // At most 4 reads; a maxReads of 0 or less reads nothing but still restores the timeout.
        repeat(maxReads.coerceIn(0, 4)) {
            runCatching { handle(ProtoWire.readFrame(input)) }
        }
        // Reached even after a failed read, because each read is wrapped in runCatching.
        socket.soTimeout = previousTimeout
    }

    /**
     * isConnected stays true after close, so isClosed must also be checked.
     */
    fun isAlive(): Boolean = socket.isConnected && !socket.isClosed

    // Returns true as soon as the TV reports its start state (field 40); later fields are not processed.
    private fun handle(raw: ByteArray): Boolean {
        ProtoWire.fields(raw).forEach { field ->
            when (field.number) {
                1 -> {
                    // A missing value falls back to 615 before masking.
                    val active = ProtoWire.fields(field.bytes).firstOrNull { it.number == 1 }?.int ?: RemoteProto.FallbackActiveFeatures
                    activeFeatures = RemoteProto.negotiateFeatures(active)
                    send(RemoteProto.configure(activeFeatures))
                }
                2 -> send(RemoteProto.setActive(activeFeatures))
                8 -> {
                    // The ping value is echoed back, or 0 if absent.
                    val ping = ProtoWire.fields(field.bytes).firstOrNull { it.number == 1 }?.int ?: 0
                    send(RemoteProto.pingResponse(ping))
                }
                21 -> {
                    val ime = ProtoWire.fields(field.bytes)
                    // An absent field keeps the previous counter.
                    imeCounter = ime.firstOrNull { it.number == 1 }?.int ?: imeCounter
                    imeFieldCounter = ime.firstOrNull { it.number == 2 }?.int ?: imeFieldCounter
                }
                40 -> {
                    started = (ProtoWire.fields(field.bytes).firstOrNull { it.number == 1 }?.int ?: 0) != 0
                    return true
                }
            }
        }
        return false
    }

    override fun close() {
        // Close errors are ignored, so closing an already broken socket does not throw.
        runCatching { socket.close() }
    }
}
