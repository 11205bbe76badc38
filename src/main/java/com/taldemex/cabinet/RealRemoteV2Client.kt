/*
 * Pairs with a TV and then drives it over TLS. Pairing is a two-call exchange: `pair` with a blank
 * code opens the pairing socket and keeps it in `pendingPairing` until the TV shows a code, and
 * `pair` with that code finishes the exchange and pins the TV's certificate. Every later command
 * goes through `withRemoteSession`, which keeps one cached session under `remoteSessionLock`,
 * reuses it while it is alive and reconnects once when a command fails. All public methods run on
 * the IO dispatcher and turn any thrown error into a failed `RemoteResult`.
 */
package com.taldemex.cabinet

import android.content.Context
import java.security.GeneralSecurityException
import java.security.cert.X509Certificate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RealRemoteV2Client(context: Context) : RemoteV2Client {
    private val certificateStore = RemoteCertificateStore(context.applicationContext)
    private val sslFactory = RemoteSslFactory(certificateStore)
    /**
     * Holds the open pairing socket between the two `pair` calls. It is read and replaced outside
     * `remoteSessionLock`.
     */
    private var pendingPairing: PendingPairing? = null
    /**
     * At most one session exists at a time, keyed by `remoteSessionKey`. It is only read or
     * replaced while `remoteSessionLock` is held.
     */
    private var cachedRemoteSession: CachedRemoteSession? = null
    private val remoteSessionLock = Any()

    override suspend fun pair(device: RemoteDevice, pin: String): RemoteResult = withContext(Dispatchers.IO) {
        try {
            // Normalizes the code the user typed, e.g. " ab 12 cd " becomes "AB12CD".
            val cleanPin = pin.trim().replace(" ", "").uppercase()
            // A blank code means the caller is asking to start pairing, not to finish it.
            if (cleanPin.isBlank()) {
                closeCachedRemoteSession(remoteSessionKey(device))
                // Closes any earlier pairing attempt so only one pairing socket stays open.
                pendingPairing?.close()
                pendingPairing = try {
                    startPairing(device)
                } catch (firstError: Throwable) {
                    // Retry the TLS handshake with a SHA-1 signed client certificate
                    certificateStore.reset(signature = CertificateSignature.Sha1)
                    try {
                        startPairing(device)
                    } catch (secondError: Throwable) {
                        // The message carries both handshake errors, and only the second error is
                        // kept as the cause.
                        throw GeneralSecurityException(
                            "Pairing TLS failed with SHA-256 and SHA-1 client certificates (${firstError.readableMessage()}; ${secondError.readableMessage()})",
                            secondError
                        )
                    }
                }
                RemoteResult(
                    true,
                    "Запрос кода отправлен. Введите код с ТВ и нажмите «Подключить».",
                    false,
                    true,
                    false,
                    false
                )
            } else {
                // The pending pairing must belong to the same device. Otherwise the method returns
                // a needs-code result and leaves the pending pairing open.
                val pairing = pendingPairing?.takeIf { it.deviceId == device.id } ?: return@withContext RemoteResult(
                    ok = false,
                    message = "Выберите устройство, дождитесь кода на ТВ и введите его.",
                    needsPin = true
                )
                // An invalid or rejected code throws into the outer catch, which discards the
                // pending pairing, so pairing has to be started again.
                finishPairing(pairing, cleanPin)
                pendingPairing = null
                // The code on the TV vouches for the certificate it showed: later sessions accept
                // only that one.
                certificateStore.pinServerCertificate(device.host, pairing.serverCertificate)
                // Drops any session opened before pinning, so the next session is opened with the
                // newly pinned certificate.
                closeCachedRemoteSession(remoteSessionKey(device))
                try {
                    withRemoteSession(device) { remote ->
                        RemoteResult(
                            true,
                            "Связано с ${device.name}. Remote v2 подтвердил подключение.",
                            pinConnectionOk = true,
                            canConnect = true,
                            remoteStarted = remote.started
                        )
                    }
                } catch (remoteError: Throwable) {
                    // Pairing still counts as successful here, but `canConnect` is false because
                    // the first session did not come up.
                    RemoteResult(
                        true,
                        "Pairing выполнен, но Remote v2 пока не подтвердил подключение: ${remoteError.readableMessage()}",
                        pinConnectionOk = true,
                        canConnect = false
                    )
                }
            }
        } catch (error: Throwable) {
            // Any failure in either step discards the pairing socket.
            pendingPairing?.close()
            pendingPairing = null
            RemoteResult(false, "Pairing не выполнен: ${error.readableMessage()}")
        }
    }

    override suspend fun checkConnection(device: RemoteDevice): RemoteResult = withContext(Dispatchers.IO) {
        try {
            withRemoteSession(device) { remote ->
                val message = if (remote.started == false) {
                    "Remote v2 ответил: соединение есть, устройство может быть в режиме ожидания."
                } else {
                    "Remote v2 подтвердил подключение к ${device.name}."
                }
                RemoteResult(ok = true, message = message, canConnect = true, remoteStarted = remote.started)
            }
        } catch (error: Throwable) {
            RemoteResult(false, "Remote v2 не подтвердил подключение: ${error.readableMessage()}")
        }
    }

    override suspend fun sendKey(device: RemoteDevice, key: RemoteKey, action: RemoteKeyAction): RemoteResult = withContext(Dispatchers.IO) {
        try {
            sendKeyConfirmed(device, key, action)
        } catch (firstError: Throwable) {
            // The fallback applies only to a Press of a key that can wake the device, and only
            // when a wake packet was actually sent. After 1400 ms it sends the Wakeup key rather
            // than the key that was originally requested.
            if (key.canWakeDevice() && action == RemoteKeyAction.Press && WakeOnLan.send(device)) {
                Thread.sleep(1400)
                try {
                    sendKeyConfirmed(device, RemoteKey.Wakeup, RemoteKeyAction.Press)
                } catch (retryError: Throwable) {
                    RemoteResult(false, "Wake-on-LAN отправлен, но Remote v2 еще не отвечает: ${retryError.readableMessage()}")
                }
            } else {
                RemoteResult(false, "Нет подключения к ${device.name}: ${firstError.readableMessage()}")
            }
        }
    }

    override suspend fun sendKeySequence(device: RemoteDevice, title: String, steps: List<RemoteKeyStep>): RemoteResult = withContext(Dispatchers.IO) {
        try {
            // An empty list throws here and is reported through the catch below.
            require(steps.isNotEmpty()) { "нет команд для макроса" }
            var confirmedRemoteStarted: Boolean? = null
            // If a step throws, `withRemoteSession` reruns this whole block on a new session, so
            // steps that were already sent are sent again.
            withRemoteSession(device) { session ->
                steps.forEachIndexed { index, step ->
                    session.send(RemoteProto.keyInject(step.key.keyCode, step.action.toDirection()))
                    // No delay follows the last step. With 3 steps, only the delays of steps 0 and
                    // 1 are used.
                    if (index < steps.lastIndex && step.delayAfterMs > 0) Thread.sleep(step.delayAfterMs)
                }
                // Reads at most one message, waiting up to 45 ms, before `session.started` is
                // taken.
                session.drainQuietly(maxReads = 1, timeoutMs = 45)
                confirmedRemoteStarted = session.started
            }
            RemoteResult(true, "$title: команды отправлены", canConnect = true, remoteStarted = confirmedRemoteStarted)
        } catch (error: Throwable) {
            RemoteResult(false, "$title не выполнен: ${error.readableMessage()}")
        }
    }

    override suspend fun sendText(device: RemoteDevice, text: String): RemoteResult = withContext(Dispatchers.IO) {
        try {
            var confirmedRemoteStarted: Boolean? = null
            withRemoteSession(device) { session ->
                session.send(RemoteProto.text(text, session.imeCounter, session.imeFieldCounter))
                session.drainQuietly(maxReads = 1, timeoutMs = 45)
                confirmedRemoteStarted = session.started
            }
            RemoteResult(true, "Текст отправлен", canConnect = true, remoteStarted = confirmedRemoteStarted)
        } catch (error: Throwable) {
            RemoteResult(false, "Текст не отправлен: ${error.readableMessage()}")
        }
    }

    override suspend fun launchApp(device: RemoteDevice, app: QuickApp): RemoteResult = withContext(Dispatchers.IO) {
        // Computed before the try so the retry branch can reuse the same links.
        val links = launchCandidates(app)
        try {
            // With no links this throws into the catch, which sends a wake packet and then fails
            // again in `sendLaunchCandidates`, so an empty list still costs a wake attempt.
            require(links.isNotEmpty()) { "у приложения нет команды запуска для Remote v2" }
            val wokeDevice = prepareDeviceForLaunch(device)
            val attempt = sendLaunchCandidates(device, links)
            RemoteResult(
                ok = true,
                message = "${app.title}: ${if (wokeDevice) "ТВ разбудили, " else ""}команда запуска отправлена",
                canConnect = true,
                remoteStarted = attempt.started
            )
        } catch (firstError: Throwable) {
            // On the first failure the method sends a wake packet, waits 1600 ms if one was sent,
            // then repeats the wake-up and launch once.
            val sentWolPacket = WakeOnLan.send(device)
            if (sentWolPacket) Thread.sleep(1600)
            try {
                val wokeDevice = prepareDeviceForLaunch(device)
                val attempt = sendLaunchCandidates(device, links)
                RemoteResult(
                    ok = true,
                    message = "${app.title}: запуск повторен после пробуждения",
                    canConnect = true,
                    remoteStarted = attempt.started ?: if (sentWolPacket || wokeDevice) true else null
                )
            } catch (retryError: Throwable) {
                RemoteResult(false, "${app.title} не открылось: ${retryError.readableMessage()} (первый запуск: ${firstError.readableMessage()})")
            }
        }
    }

    /**
     * Throws on failure. Callers turn the exception into a result.
     */
    private fun sendKeyConfirmed(device: RemoteDevice, key: RemoteKey, action: RemoteKeyAction): RemoteResult {
        var confirmedRemoteStarted: Boolean? = null
        withRemoteSession(device) { session ->
            session.send(RemoteProto.keyInject(key.keyCode, action.toDirection()))
            session.drainQuietly(maxReads = 1, timeoutMs = 45)
            confirmedRemoteStarted = session.started
        }
        return RemoteResult(true, "${key.title}: отправлено", canConnect = true, remoteStarted = confirmedRemoteStarted)
    }

    private fun startPairing(device: RemoteDevice): PendingPairing {
        // The pairing connection uses the factory without the pinned trust used for remote
        // sessions.
        val socket = sslFactory.open(device.host, device.pairingPort)
        // Any failure before the TV shows its code closes the socket.
        try {
            val input = socket.getInputStream()
            val output = socket.getOutputStream()
            ProtoWire.writeFrame(output, PoloProto.pairingRequest("KakNehNah"))
            // Reads up to 8 frames. Each one is checked by `ensureOk` and answered according to
            // the first matching field number: 11 gets options, 20 gets configuration, and 31 ends
            // the loop with the socket left open.
            repeat(8) {
                val fields = ProtoWire.fields(ProtoWire.readFrame(input))
                PoloProto.ensureOk(fields)
                when {
                    fields.any { it.number == 11 } -> ProtoWire.writeFrame(output, PoloProto.options())
                    fields.any { it.number == 20 } -> ProtoWire.writeFrame(output, PoloProto.configuration())
                    fields.any { it.number == 31 } -> {
                        // Raises the read timeout to 120 s because the socket stays open until the
                        // code is entered.
                        socket.soTimeout = 120_000
                        return PendingPairing(
                            deviceId = device.id,
                            socket = socket,
                            input = input,
                            output = output,
                            clientCertificate = certificateStore.clientCertificate(),
                            serverCertificate = socket.session.peerCertificates.first() as X509Certificate
                        )
                    }
                }
            }
        } catch (error: Throwable) {
            runCatching { socket.close() }
            throw error
        }
        // Reached only after 8 frames without field 31.
        socket.close()
        error("ТВ не ответил на запрос pairing")
    }

    private fun finishPairing(pairing: PendingPairing, pin: String) {
        // For example "1A2B3C" passes, "1A2B3" fails the length check and "1A2B3G" fails the hex
        // check.
        require(pin.length == 6) { "код должен быть 6 hex-символов" }
        require(pin.all { it in '0'..'9' || it in 'A'..'F' }) { "код должен быть hex: 0-9 или A-F" }
        pairing.socket.soTimeout = 120_000
        // The secret is derived from both certificates and the code, so both sides must have seen
        // the same TLS peers.
        val secret = PairingSecret.create(pairing.clientCertificate, pairing.serverCertificate, pin)
        ProtoWire.writeFrame(pairing.output, PoloProto.secret(secret))
        repeat(8) {
            val fields = ProtoWire.fields(ProtoWire.readFrame(pairing.input))
            PoloProto.ensureOk(fields)
            // Field 41 ends pairing and closes the socket. If 8 frames pass without it, the error
            // below reaches `pair`, which closes the socket instead.
            if (fields.any { it.number == 41 }) {
                pairing.close()
                return
            }
        }
        error("ТВ не подтвердил pairing")
    }

    private fun openRemoteSession(device: RemoteDevice): RemoteSession {
        // Remote sessions accept only the certificate pinned for this host.
        val session = RemoteSession(sslFactory.open(device.host, device.remotePort, PinnedTvTrust(certificateStore, device.host)))
        try {
            session.handshake()
        } catch (error: Throwable) {
            // A failed handshake closes the socket before the error is rethrown.
            session.close()
            throw error
        }
        return session
    }

    private fun <T> withRemoteSession(device: RemoteDevice, block: (RemoteSession) -> T): T {
        // The lock is held through the whole block, including network I/O and sleeps, so commands
        // to the TV run one at a time.
        synchronized(remoteSessionLock) {
            val key = remoteSessionKey(device)
            // The cached session is reused only if it belongs to the same key and is still alive.
            val current = cachedRemoteSession?.takeIf { it.key == key && it.session.isAlive() }
            val session = current?.session ?: run {
                // A session that is dead or belongs to another device is closed before the new one
                // opens. A failure while opening is not retried.
                cachedRemoteSession?.session?.close()
                openRemoteSession(device).also { cachedRemoteSession = CachedRemoteSession(key, it) }
            }
            // The retry happens once. If the block fails again on the replacement session, that
            // error propagates to the caller.
            return try {
                block(session)
            } catch (error: Throwable) {
                // The cached session may be stale: reconnect once and retry
                closeCachedRemoteSession(key)
                val replacement = openRemoteSession(device)
                cachedRemoteSession = CachedRemoteSession(key, replacement)
                block(replacement)
            }
        }
    }

    /**
     * A null key closes whatever session is cached. Otherwise only a matching session is closed.
     * The monitor is reentrant, so this is also safe to call from inside `withRemoteSession`.
     */
    private fun closeCachedRemoteSession(key: String? = null) {
        synchronized(remoteSessionLock) {
            val current = cachedRemoteSession ?: return
            if (key == null || current.key == key) {
                current.session.close()
                cachedRemoteSession = null
            }
        }
    }

    /**
     * Returns true if either a wake packet or the Wakeup key was sent. It waits 900 ms after a
     * packet and 250 ms after the key.
     */
    private fun prepareDeviceForLaunch(device: RemoteDevice): Boolean {
        val sentWolPacket = WakeOnLan.send(device)
        if (sentWolPacket) Thread.sleep(900)
        val sentWakeupKey = try {
            withRemoteSession(device) { session ->
                session.send(RemoteProto.keyInject(RemoteKey.Wakeup.keyCode, RemoteKeyAction.Press.toDirection()))
                session.drainQuietly(maxReads = 1, timeoutMs = 70)
            }
            Thread.sleep(250)
            true
        } catch (_: Throwable) {
            false
        }
        // A failed Wakeup key leaves no cached session behind for this device.
        if (!sentWakeupKey) closeCachedRemoteSession(remoteSessionKey(device))
        return sentWolPacket || sentWakeupKey
    }

    private fun sendLaunchCandidates(device: RemoteDevice, links: List<String>): LaunchAttempt {
        // Only the first candidate is sent, even when the list holds several.
        val firstLink = links.firstOrNull() ?: error("команда запуска не задана")
        var launchRemoteStarted: Boolean? = null
        withRemoteSession(device) { session ->
            session.send(RemoteProto.appLink(firstLink))
            // Errors while reading the reply are ignored, so a launch counts as sent once the link
            // has been written.
            try {
                session.drainQuietly(maxReads = 2, timeoutMs = 120)
            } catch (_: Throwable) {
            }
            // Only a non-null state overwrites the result.
            session.started?.let { launchRemoteStarted = it }
        }
        return LaunchAttempt(launchRemoteStarted)
    }

    private fun launchCandidates(app: QuickApp): List<String> =
        app.deeplinks
            .map { it.trim() }
            .filter { it.isNotBlank() && (it.contains("://") || it.startsWith("intent:")) }
            .distinct()

    /**
     * Cuts at the first '?' and then at the first ';', and keeps at most 80 characters. For
     * example "intent:foo;end?x" gives "intent:foo".
     */
    private fun String.toLaunchLabel(): String {
        val withoutQuery = substringBefore('?')
        val component = withoutQuery.substringBefore(";")
        return component.take(80)
    }

}
