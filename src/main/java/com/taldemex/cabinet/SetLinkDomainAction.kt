/*
 * Puts a fixed domain string into a shared Compose state each time this no-argument callback is
 * invoked.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

private class SetLinkDomainAction(
    private val domain: String,
    private val linkDomain: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        linkDomain.value = domain
    }
}
