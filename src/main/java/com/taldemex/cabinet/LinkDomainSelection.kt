/*
 * No-argument callback that writes its fixed domain into the shared linkDomain state each time it
 * is invoked.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

internal class LinkDomainSelection(
    private val domain: String,
    private val linkDomain: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        update()
    }

    fun update() {
        linkDomain.value = domain
    }
}
