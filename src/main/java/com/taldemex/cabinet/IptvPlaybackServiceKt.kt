@file:JvmName("IptvPlaybackServiceKt")

package com.taldemex.cabinet

/**
 * 12000 ms, a 12-second connect limit.
 */
internal const val StreamingConnectTimeoutMs = 12000

/**
 * 45000 ms, so a stream may stay silent for up to 45 seconds before a read fails.
 */
internal const val StreamingReadTimeoutMs = 45000
