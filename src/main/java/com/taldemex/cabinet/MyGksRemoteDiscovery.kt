/*
 * Decides which network-service discovery types count as TV remotes, picks a display name from a
 * service type, and pulls a MAC address out of a discovered service's name or TXT records. The MAC
 * address comes back in one normalized colon-separated uppercase form.
 */
package com.taldemex.cabinet

import android.net.nsd.NsdServiceInfo

import java.util.Locale

import kotlin.text.Regex

internal val SmartTvServiceTypes = listOf(
    "_googlecast._tcp.",
    "_samsungmsf._tcp.",
    "_lgsmarttv._tcp.",
    "_webos-second-screen._tcp.",
    "_airplay._tcp."
)

/**
 * Matching is case-insensitive but exact, so a type missing the trailing dot matches nothing.
 */
internal fun String.matchesRemoteService(): Boolean =
    equals("_androidtvremote2._tcp.", true) ||
        equals("_androidtvremote._tcp.", true) ||
        SmartTvServiceTypes.any { equals(it, true) }

internal fun smartTvName(serviceType: String): String {
    return when {
        serviceType.contains("samsung", true) -> "Samsung Smart TV"
        serviceType.contains("lg", true) || serviceType.contains("webos", true) -> "LG webOS TV"
        serviceType.contains("googlecast", true) -> "Android / Google TV"
        serviceType.contains("airplay", true) -> "Smart TV"
        else -> DeviceTransport.RemoteV2.label
    }
}

// Looks for a MAC address in the service name, then in each TXT record key and value.
internal fun NsdServiceInfo.macAddress(): String =
    listOf(
        serviceName,
        *attributes.entries.flatMap { (key, value) ->
            listOfNotNull(key, runCatching { String(value!!) }.getOrNull())
        }.toTypedArray()
    ).firstNotNullOfOrNull { it.extractMacAddress() }.orEmpty()

internal fun String.extractMacAddress(): String? {
    // Takes only the first match: either six separated pairs such as aa-bb-cc-dd-ee-ff or twelve
    // bare hex digits.
    val match = Regex("(?i)(?:[0-9a-f]{2}[:-]){5}[0-9a-f]{2}|[0-9a-f]{12}").find(this)?.value
        ?: return null
    // Separators are dropped and the hex is regrouped, so aa-bb-cc-dd-ee-ff becomes
    // AA:BB:CC:DD:EE:FF.
    val hex = match.filter { it in "0123456789abcdefABCDEF" }.uppercase(Locale.ROOT)
    if (hex.length != 12) return null
    return hex.chunked(2).joinToString(":")
}
