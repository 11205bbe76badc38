/*
 * Finds TVs on the local network through DNS-SD and nearby devices through Bluetooth, and reports
 * each one as a RemoteDevice through the onDevice callback. start() first tears down any earlier
 * run, takes a Wi-Fi multicast lock and registers one NsdManager listener per distinct service
 * type. Each found service is resolved and merged per host address, so a TV that advertises both a
 * remote and a pairing service becomes one record carrying both ports. A Bluetooth scan runs at
 * the same time through a broadcast receiver. The listeners, receiver and lock stay held until
 * stop() or the next start().
 */
package com.taldemex.cabinet

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import java.util.UUID

internal class RemoteDiscovery(private val context: Context) {
    private val nsdManager: NsdManager =
        context.getSystemService(Context.NSD_SERVICE) as NsdManager
    private val wifiManager: WifiManager =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    /**
     * Null when no BluetoothManager is available; the Bluetooth scan is then skipped without any
     * message.
     */
    private val bluetoothAdapter: BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    /**
     * Holds every registered discovery listener so that stop() can unregister each one.
     */
    private val listeners = mutableListOf<NsdManager.DiscoveryListener>()
    /**
     * Keyed by the resolved IP text; it is read and written only inside synchronized blocks,
     * because resolve callbacks do not run on the caller's thread.
     */
    private val discoveredByHost = mutableMapOf<String, RemoteDevice>()
    private var multicastLock: WifiManager.MulticastLock? = null
    private var bluetoothReceiver: BroadcastReceiver? = null

    fun start(
        onDevice: (RemoteDevice) -> Unit,
        onMessage: (String) -> Unit,
    ) {
        // Calling stop() first keeps a repeated start() from leaving the earlier listeners,
        // receiver or lock registered; the cache is cleared so older merges do not carry over.
        stop()
        discoveredByHost.clear()

        multicastLock = wifiManager.createMulticastLock("kaknehnah-remote-v2-discovery").apply {
            // With reference counting off, the single release() in stop() frees the lock.
            setReferenceCounted(false)
            acquire()
        }

        (listOf("_androidtvremote2._tcp.", "_androidtvremote._tcp.") + SmartTvServiceTypes).distinct().forEach { type ->
            val listener = object : NsdManager.DiscoveryListener {
                override fun onDiscoveryStarted(regType: String) = Unit

                override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                    // Services whose type fails matchesRemoteService are dropped before any
                    // resolve work.
                    if (!serviceInfo.serviceType.matchesRemoteService()) return
                    nsdManager.resolveService(
                        serviceInfo,
                        object : NsdManager.ResolveListener {
                            override fun onResolveFailed(
                                serviceInfo: NsdServiceInfo,
                                errorCode: Int,
                            ) {
                                // A failed resolve reports the service name and the NsdManager
                                // error code, and no device is emitted.
                                onMessage("Не удалось прочитать ${serviceInfo.serviceName}: $errorCode")
                            }

                            override fun onServiceResolved(resolved: NsdServiceInfo) {
                                // A missing host becomes an empty string, and the early return
                                // then drops the service.
                                val host = resolved.host?.hostAddress.orEmpty()
                                if (host.isBlank()) return
                                // The legacy type counts as the pairing endpoint, so its port
                                // fills pairingPort rather than remotePort.
                                val pairingService =
                                    resolved.serviceType.equals("_androidtvremote._tcp.", ignoreCase = true)
                                val device = mergeResolvedService(host, resolved, pairingService)
                                // The merged record is emitted each time, so the same host can
                                // reach onDevice several times, gaining fields as more of its
                                // services resolve.
                                onDevice(device)
                            }
                        },
                    )
                }

                // Lost services are ignored: their entries stay in discoveredByHost and are not
                // withdrawn from the caller.
                override fun onServiceLost(serviceInfo: NsdServiceInfo) = Unit

                override fun onDiscoveryStopped(serviceType: String) = Unit

                override fun onStartDiscoveryFailed(
                    serviceType: String,
                    errorCode: Int,
                ) {
                    onMessage("NSD поиск $serviceType не стартовал: $errorCode")
                    // The listener stays in listeners, so stop() tries to unregister it again;
                    // runCatching absorbs the exception NsdManager throws for a listener that is
                    // not active.
                    runCatching { nsdManager.stopServiceDiscovery(this) }
                }

                override fun onStopDiscoveryFailed(
                    serviceType: String,
                    errorCode: Int,
                ) {
                    runCatching { nsdManager.stopServiceDiscovery(this) }
                }
            }
            // Added before discoverServices so that stop() reaches it even when the start fails.
            listeners += listener
            nsdManager.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener)
        }
        startBluetoothDiscovery(onDevice, onMessage)
    }

    fun stop() {
        listeners.forEach { listener ->
            runCatching { nsdManager.stopServiceDiscovery(listener) }
        }
        listeners.clear()
        // Each teardown step is wrapped or guarded, so stop() can run when nothing was started.
        runCatching { bluetoothAdapter?.cancelDiscovery() }
        bluetoothReceiver?.let { receiver -> runCatching { context.unregisterReceiver(receiver) } }
        bluetoothReceiver = null
        multicastLock?.takeIf { it.isHeld }?.release()
        multicastLock = null
    }

    // Default ports: 6466 for the remote channel, 6467 for pairing.
    private fun mergeResolvedService(
        host: String,
        resolved: NsdServiceInfo,
        isPairing: Boolean,
    ): RemoteDevice {
        // Merges one resolved service into the host's record. Example: the pairing type resolves
        // first with port 7001, giving pairingPort 7001 and the default remotePort; the remote2
        // type then resolves with port 7000, setting remotePort 7000 and keeping pairingPort 7001
        // from the earlier record.
        return synchronized(discoveredByHost) {
            val previous = discoveredByHost[host]
            // A port of zero or below becomes null and falls back to a default.
            val servicePort = resolved.port.takeIf { it > 0 }
            // A blank MAC from this service keeps the MAC already known for the host.
            val mac = resolved.macAddress().ifBlank { previous?.macAddress.orEmpty() }
            val remote = resolved.serviceType.equals("_androidtvremote2._tcp.", ignoreCase = true)
            val next = RemoteDevice(
                id = previous?.id ?: "remote-v2:$host",
                name = resolved.serviceName?.takeIf { it.isNotBlank() }
                    ?: previous?.name
                    ?: smartTvName(resolved.serviceType),
                host = host,
                remotePort = when {
                    // A pairing record never changes remotePort.
                    isPairing -> previous?.remotePort ?: RemoteV2Contract.DefaultRemotePort
                    remote -> servicePort ?: RemoteV2Contract.DefaultRemotePort
                    else -> previous?.remotePort ?: RemoteV2Contract.DefaultRemotePort
                },
                pairingPort = when {
                    isPairing -> servicePort ?: RemoteV2Contract.DefaultPairingPort
                    else -> previous?.pairingPort ?: RemoteV2Contract.DefaultPairingPort
                },
                transport = previous?.transport ?: DeviceTransport.RemoteV2,
                status = previous?.status ?: DeviceStatus.Found,
                model = previous?.model.orEmpty(),
                macAddress = mac,
                capabilities = (previous?.capabilities ?: emptySet()) +
                    resolved.serviceType.lowercase(),
            )
            // Capabilities grow by one lowercase service type per merge, and the set removes
            // duplicates.
            discoveredByHost[host] = next
            next
        }
    }

    private fun hasBluetoothPermission(): Boolean {
        // API 31 and later needs both Bluetooth runtime permissions; older versions check fine
        // location only.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) ==
                PackageManager.PERMISSION_GRANTED &&
                context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
                    PackageManager.PERMISSION_GRANTED
        } else {
            context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        }
    }

    private fun startBluetoothDiscovery(
        onDevice: (RemoteDevice) -> Unit,
        onMessage: (String) -> Unit,
    ) {
        val adapter = bluetoothAdapter ?: return
        if (!hasBluetoothPermission()) {
            onMessage("Для Bluetooth-поиска нужно разрешение Bluetooth")
            return
        }
        if (!adapter.isEnabled) {
            onMessage("Bluetooth выключен. Wi-Fi поиск продолжает работать.")
            return
        }

        // Replaces any earlier receiver, which the stop() call in start() has already
        // unregistered.
        bluetoothReceiver = object : BroadcastReceiver() {
            override fun onReceive(
                receiverContext: Context,
                intent: Intent,
            ) {
                if (intent.action != BluetoothDevice.ACTION_FOUND) return
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    ?: return
                // A null result from bluetoothDevice (no permission or blank address) drops the
                // broadcast.
                bluetoothDevice(device)?.let(onDevice)
            }
        }
        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
        // The flagged overload exists from API 33; RECEIVER_NOT_EXPORTED stops other apps from
        // sending to this receiver, while system broadcasts still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(
                bluetoothReceiver,
                filter,
                Context.RECEIVER_NOT_EXPORTED,
            )
        } else {
            @Suppress("DEPRECATION")
            context.registerReceiver(bluetoothReceiver, filter)
        }
        runCatching {
            // Cancelling first stops any scan already in progress before a new one starts; only
            // the exception class name is reported.
            adapter.cancelDiscovery()
            adapter.startDiscovery()
        }.onFailure { error ->
            onMessage("Bluetooth-поиск не стартовал: ${error.javaClass.simpleName}")
        }
    }

    @SuppressLint("MissingPermission")
    private fun bluetoothDevice(device: BluetoothDevice): RemoteDevice? {
        // Checked again for each device, since permissions can change while the scan runs.
        if (!hasBluetoothPermission()) return null
        val address = runCatching { device.address }.getOrNull().orEmpty()
        if (address.isBlank()) return null
        val name = runCatching { device.name }.getOrNull()
        // Bluetooth entries carry no host and ports of 0, and they bypass discoveredByHost; the id
        // comes from the MAC, so repeated broadcasts for one device give the same id.
        return RemoteDevice(
            id = "bluetooth:$address",
            name = name?.takeIf { it.isNotBlank() } ?: "Bluetooth $address",
            host = "",
            remotePort = 0,
            pairingPort = 0,
            transport = DeviceTransport.Bluetooth,
            status = DeviceStatus.Found,
            macAddress = address,
            capabilities = setOf("bluetooth"),
        )
    }

    companion object {
        fun manualRemoteV2(host: String): RemoteDevice {
            val input = host.trim()
            // Splits on whitespace, commas and semicolons: the first field is the endpoint, and
            // any field may supply the MAC.
            val fields = input.split(Regex("[\\s,;]+")).filter { it.isNotBlank() }
            val endpoint = fields.firstOrNull().orEmpty()
                .removePrefix("http://")
                .removePrefix("https://")
            val endpointWithoutPath = endpoint.substringBefore("/")
            val port = endpointWithoutPath.substringAfter(":", "6466")
                .toIntOrNull() ?: RemoteV2Contract.DefaultRemotePort
            val deviceHost = endpointWithoutPath.substringBefore(":")
            val macAddress = fields.firstNotNullOfOrNull { it.extractMacAddress() }.orEmpty()
            // nameUUIDFromBytes builds a name-based UUID, so the same host and port always produce
            // the same id.
            val stable = "$deviceHost:$port"
            return RemoteDevice(
                id = "manual-remote-v2-" + UUID.nameUUIDFromBytes(stable.toByteArray(Charsets.UTF_8)),
                name = "Android TV $deviceHost",
                host = deviceHost,
                remotePort = port,
                pairingPort = RemoteV2Contract.DefaultPairingPort,
                macAddress = macAddress,
            )
        }
    }
}
