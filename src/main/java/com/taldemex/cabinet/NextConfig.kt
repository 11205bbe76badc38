/*
 * Fetches the mobile configuration by delegating to loadRuMobileConfig.
 */
package com.taldemex.cabinet

internal suspend fun nextConfig(): RuMobileConfig {
    return loadRuMobileConfig()
}
