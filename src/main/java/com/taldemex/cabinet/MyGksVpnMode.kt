/*
 * Holds one VPN mode's display text and whether it needs VPN.
 */
package com.taldemex.cabinet

internal data class MyGksVpnMode(
    val id: String,
    val title: String,
    val subtitle: String,
    val badge: String,
    val detail: String,
    val requiresVpn: Boolean,
)
