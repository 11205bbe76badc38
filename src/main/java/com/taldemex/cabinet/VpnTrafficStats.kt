/*
 * Bundles VPN traffic figures in gigabytes with a limit flag and a Float usage ratio.
 */
package com.taldemex.cabinet

data class VpnTrafficStats(
    val actualUsedGb: Double,
    val packageUsedGb: Double,
    val limitGb: Double,
    val remainingGb: Double,
    val hasLimit: Boolean,
    val ratio: Float
)
