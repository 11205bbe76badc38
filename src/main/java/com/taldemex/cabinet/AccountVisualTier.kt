/*
 * Four account tiers, declared from Elite down to Standard.
 */
package com.taldemex.cabinet

internal enum class AccountVisualTier {
    Elite,
    Vip,
    Premium,
    Standard,
}
